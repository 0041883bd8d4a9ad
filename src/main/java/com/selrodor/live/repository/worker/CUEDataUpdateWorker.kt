/*
 * Refreshes theme data in the background and marks the cached data as expired, and can schedule
 * this to run once a day at a set time. enqueueRangeWork works out the delay until that time next
 * comes round and registers a unique periodic request tagged "range", replacing any earlier one.
 * Each run fetches the theme with the input API key or a resource default. The callback then
 * expires the refresher's data. For range-tagged work, it also enqueues the job again with the
 * same inputs, so the delay is worked out again.
 */
package com.selrodor.live.repository.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.TimeUtils
import com.selrodor.live.CUEController
import com.selrodor.live.R
import com.selrodor.live.viewmodel.CueDataRefresher
import java.util.concurrent.TimeUnit

class CUEDataUpdateWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    /**
     * Falls back to the bundled key when the work was enqueued without one.
     */
    private val apiKey: String
        get() = inputData.getString(KEY_API_KEY) ?: appContext.getString(R.string.cue_client_api_key)

    /**
     * Success is returned whatever the fetch does, so WorkManager never retries this run.
     */
    override fun doWork(): ListenableWorker.Result {
        CUEController.fetchCueTheme(appContext, apiKey) {
            CueDataRefresher.instance.expire(appContext)
            if (tags.contains(WORK_RANGE_TAG)) {
                // Re-enqueuing needs both stored inputs; if either is missing, the schedule is
                // left as it is.
                enqueueRangeWork(appContext, inputData.getString(KEY_API_KEY) ?: return@fetchCueTheme, inputData.getString(KEY_START_TIME) ?: return@fetchCueTheme)
            }
        }
        return ListenableWorker.Result.success()
    }

    companion object {
        private const val KEY_API_KEY = "arg:api_key"
        private const val KEY_START_TIME = "arg:start_time"

        private const val WORK_RANGE_TAG = "range"

        fun enqueueRangeWork(context: Context, apiKey: String?, startTime: String) {
            val time = TimeUtils.parseTimeOfDay(startTime).timeInMillis
            val currentTime = TimeUtils.getCurrentTimeMillis()
            // Start at the next occurrence of the given time of day
            val delay = if (time > currentTime) {
                (time - currentTime)
            } else {
                // Equal times land here too, giving a full day. Example: a time of 08:00 and now
                // 09:00 on the same day gives -3,600,000 + 86,400,000 = 82,800,000 ms, which is 23
                // h.
                time - currentTime + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)
            }
            val data = Data.Builder()
                .putString(KEY_API_KEY, apiKey)
                .putString(KEY_START_TIME, startTime)
                .build()
            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Repeats every day, runs only with a network connection, and backs off linearly from
            // 30 s.
            val request = PeriodicWorkRequest.Builder(CUEDataUpdateWorker::class.java, 1, TimeUnit.DAYS)
                .setInputData(data)
                .setConstraints(networkConstraints)
                .addTag(WORK_RANGE_TAG)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE cancels any existing work with the same unique name before this one is
            // queued.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_RANGE_TAG, ExistingPeriodicWorkPolicy.REPLACE, request)
        }
    }
}
