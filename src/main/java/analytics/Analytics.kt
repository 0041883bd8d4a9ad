package analytics

import android.content.Context
import android.util.Log

/**
 * No analytics service is wired in: events and errors go to the Android log. As a
 * JsonErrorListener it reports each unparseable JSON object as a JsonParseException.
 */
class Analytics(private val context: Context) : JsonErrorListener {

    override fun onJsonParseError(jsonObject: String?, throwable: Throwable) {
        reportError(context, "Fail to parse JSON", JsonParseException(jsonObject ?: "", throwable))
    }

    companion object {
        private const val TAG = "CUEAnalytics"

        @JvmStatic
        fun track(context: Context, message: String) {
            Log.i(TAG, message)
        }

        @JvmStatic
        fun track(context: Context, event: AnalyticsEvent) {
            Log.i(TAG, "${event.name} ${event.params}")
        }

        @JvmStatic
        fun reportError(context: Context, message: String) {
            Log.e(TAG, message)
        }

        @JvmStatic
        fun reportError(context: Context, message: String, throwable: Throwable) {
            Log.e(TAG, message, throwable)
        }
    }
}
