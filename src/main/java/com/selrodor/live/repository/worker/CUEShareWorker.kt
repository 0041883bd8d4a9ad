/*
 * Uploads a photo file to a video-board endpoint as base64 inside a JSON post, and retries a
 * limited number of times. doWork passes the upload to the disk executor and returns success at
 * once, so WorkManager counts each run as finished. The real outcome is handled on that executor.
 * The service id, URL, file path, MIME type and attempt counter all come from the work input. A
 * non-200 reply or an exception leads to scheduleRetry, which enqueues a fresh job with the
 * counter raised by one, until MAX_TRIES attempts have been made.
 */
package com.selrodor.live.repository.worker

import android.content.Context
import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.bralavel.HttpClients
import app.bralavel.VideoBoardUploadScheduler
import app.util.AppExecutors
import app.util.BitmapUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID

class CUEShareWorker(
        private val appContext: Context,
        workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    private val gson = Gson()

    /**
     * Sets up the executors before doWork calls getInstance.
     */
    init {
        AppExecutors.init()
    }

    /**
     * Uses the first work tag, else the file path, else an empty string; the retry job is queued
     * under it.
     */
    private val workTag: String
        get() = tags.firstOrNull() ?: data ?: ""
    private val tries: Int
        get() = inputData.getInt(KEY_TRY, 0)
    private val serviceId: String?
        get() = inputData.getString(KEY_SERVICE_ID)
    private val url: String?
        get() = inputData.getString(KEY_URL)
    private val data: String?
        get() = inputData.getString(KEY_DATA)
    private val mime: String?
        get() = inputData.getString(KEY_MIME)

    override fun doWork(): ListenableWorker.Result {
        AppExecutors.getInstance().diskExecutor.execute {
            // Empty input, or any of the four required values missing, ends the work quietly with
            // no retry.
            if (inputData.keyValueMap.isEmpty()) return@execute
            val currentTries = tries
            val serviceId = this.serviceId ?: return@execute
            val url = this.url ?: return@execute
            val data = this.data ?: return@execute
            val mime = this.mime ?: return@execute
            try {
                if (debugLogs) {
                    Log.i(TAG, "Attempt to send a photo #$currentTries")
                }
                // Null when the file cannot be encoded; that case is dropped without a retry.
                val response = postPhoto(serviceId, url, mime, data) ?: return@execute
                // Only the status is read, so the connection goes back at once.
                response.close()
                // Only a 200 counts as sent; other 2xx codes fall through to the retry branches.
                if (response.isSuccessful && response.code == HttpURLConnection.HTTP_OK) {
                    if (debugLogs) {
                        Log.i(TAG, "Photo has been successfully sent to video board")
                    }
                } else if (currentTries + 1 >= MAX_TRIES) {
                    if (debugLogs) {
                        Log.i(TAG, "Sending photo failed. Skip: " + response.message)
                    }
                } else {
                    if (debugLogs) {
                        Log.i(TAG, "Sending photo failed. Retry $currentTries: " + response.message)
                    }
                    scheduleRetry(currentTries)
                }
            } catch (e: Exception) {
                if (debugLogs) {
                    Log.i(TAG, "Sending photo failed. Retry $currentTries", e)
                }
                scheduleRetry(currentTries)
            }
        }
        return ListenableWorker.Result.success()
    }

    private fun scheduleRetry(currentTries: Int) {
        // This repeats the cap so the exception path stops too. For example, currentTries 2 queues
        // nothing.
        if (currentTries + 1 >= MAX_TRIES) return
        val serviceId = this.serviceId?.toInt() ?: 0
        // The new job carries the counter plus one; data is non-null because doWork returned
        // before reaching here otherwise.
        VideoBoardUploadScheduler.enqueueWork(appContext, workTag, serviceId, data!!, tries + 1, 5)
    }

    @Throws(IOException::class)
    private fun postPhoto(serviceId: String, url: String, mime: String, data: String): Response? {
        // data holds the file path, and its contents are what get encoded.
        val data64 = BitmapUtils.encodeFileToBase64(data) ?: return null
        val deviceUuid = UUID.randomUUID().toString()
        // A fresh random UUID per post gives 32 hex characters once the dashes are removed, and
        // the first 15 of them are sent. Each attempt therefore reports a different device id.
        val deviceId = deviceUuid.replace("-", "").substring(0, 15)
        val postJson = PhotoBody(serviceId, deviceId, data64, mime)
        val json = gson.toJson(postJson)
        val body: RequestBody = RequestBody.create(HttpClients.jsonMediaType(), json)
        val request = Request.Builder()
                .post(body)
                .url(url)
                .build()
        // 120000 ms is a two-minute timeout; execute blocks the executor thread until the reply or
        // an error.
        return HttpClients.clientWithTimeout(120000L).newCall(request).execute()
    }

    /**
     * The SerializedName annotations set the hyphenated JSON keys that Gson writes.
     */
    private data class PhotoBody(
            @field:SerializedName("service-id") val serviceId: String,
            @field:SerializedName("device-id") val deviceId: String,
            @field:SerializedName("photo-bytes") val photo: String,
            @field:SerializedName("photo-type") val photoType: String
    )

    companion object {
        private const val TAG = "CUEShareService"

        private const val KEY_DATA = "arg:data"
        private const val KEY_MIME = "arg:mime"
        private const val KEY_SERVICE_ID = "arg:serviceId"
        private const val KEY_TRY = "arg:try"
        private const val KEY_URL = "arg:url"

        private const val MAX_TRIES = 3

        /**
         * Kept false, so all Log.i calls in this worker are skipped.
         */
        private val debugLogs = false
    }
}
