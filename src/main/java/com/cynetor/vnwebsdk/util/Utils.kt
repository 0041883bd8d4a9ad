/*
 * Helpers for reading PEM key text, Base64-encoding strings for JavaScript evaluation, and posting
 * work to the Android main thread. The PEM helpers strip the BEGIN and END armor lines with one
 * regex and return the body between them. The Thread overloads narrow a View or Context to an
 * Activity when possible, and otherwise fall back to a Handler on the main looper.
 */
package com.cynetor.vnwebsdk.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import java.io.FileNotFoundException
import java.util.regex.Pattern

object Utils {
    fun loadPEM(resource: String, context: Context): String {
        val inputStream = context.assets.open(resource)
        return inputStream?.use { it.readBytes() }?.toString(Charsets.ISO_8859_1)?.let {
            // Multiline and dot-all mode; group 1 is everything between the BEGIN line and the END
            // line, and text after END is dropped. Example: "-----BEGIN KEY-----\nABC\n-----END
            // KEY-----\n" yields "\nABC\n". Input without armor comes back unchanged.
            Pattern.compile("(?m)(?s)^---*BEGIN.*---*\$(.*)^---*END.*---*\$.*")
                .matcher(it).replaceFirst("$1")
        } ?: run {
            throw FileNotFoundException()
        }

    }

    /**
     * Does the same extraction as loadPEM, but on a key already held as a string.
     */
    fun extractPEM(keyString: String, context: Context): String {
        val pem = Pattern.compile("(?m)(?s)^---*BEGIN.*---*\$(.*)^---*END.*---*\$.*")
            .matcher(keyString).replaceFirst("$1")
        return pem.toString()
    }

    fun encodeForJSEval(params: String): String {
        // NO_WRAP keeps the result on one line and NO_PADDING drops trailing '='; "ab" becomes
        // "YWI".
        return Base64.encodeToString(params.toByteArray(), Base64.NO_WRAP or Base64.NO_PADDING)
    }

    object Thread {
        fun runOnUiThread(runnable: Runnable?) {
            // Always posts, even on the main thread, so the runnable runs later and never inline;
            // a null runnable does nothing.
            runnable?.also { Handler(Looper.getMainLooper()).post(it) }
        }

        fun runOnUiThread(view: View?, runnable: Runnable?) {
            this.runOnUiThread(view?.context, runnable)
        }

        /**
         * A Context that is not an Activity makes the cast throw; the catch leaves activity null,
         * which selects the Handler path.
         */
        fun runOnUiThread(context: Context?, runnable: Runnable?) {
            var activity: Activity? = null;

            try {
                activity = context as Activity?;
            } catch (ignored: Exception) {
            }

            if (activity != null) {
                this.runOnUiThread(activity, runnable);
            }
            else {
                this.runOnUiThread(runnable)
            }
        }

        /**
         * Activity.runOnUiThread runs at once when already on the UI thread and posts otherwise. A
         * null activity or runnable does nothing here, with no fallback.
         */
        fun runOnUiThread(activity: Activity?, runnable: Runnable?) {
            activity?.let { safeActivity ->
                runnable?.let { safeRunnable ->
                    safeActivity.runOnUiThread(safeRunnable)
                }
            }
        }

        fun isUiThread(): Boolean {
            // Compares the main looper's thread with the calling thread.
            return  Looper.getMainLooper().thread == java.lang.Thread.currentThread()
        }
    }
}
