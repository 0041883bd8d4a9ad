/*
 * Schedules an upload of a local file to the video board URL through WorkManager, running
 * CUEShareWorker only while a network connection is available. enqueue fills in the values for the
 * first attempt, and enqueueWork builds the input data and the request.
 */
package app.bralavel

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.selrodor.live.R
import com.selrodor.live.repository.worker.CUEShareWorker
import java.util.concurrent.TimeUnit

object VideoBoardUploadScheduler {
    @JvmStatic
    fun enqueue(context: Context, serviceId: Int, file: Uri) {
        // The URI string is the unique work name, so enqueuing the same file again replaces any
        // pending upload of it; file.path!! throws for a URI without a path.
        enqueueWork(
            context,
            file.toString(),
            serviceId,
            file.path!!,
            0,
            30,
        )
    }

    fun enqueueWork(
        context: Context,
        tag: String,
        serviceId: Int,
        file: String,
        tries: Int,
        delay: Int,
    ) {
        // The try count goes in as an Int, while the service id is passed as a string.
        val inputData =
            workDataOf(
                "arg:serviceId" to serviceId.toString(),
                "arg:url" to context.getString(R.string.cue_videoboard_url),
                "arg:data" to file,
                "arg:mime" to "jpg",
                "arg:try" to tries,
            )

        // Retries back off exponentially from 30 seconds, after the initial delay given in
        // seconds.
        val workRequest =
            OneTimeWorkRequestBuilder<CUEShareWorker>()
                .setInputData(inputData)
                .setInitialDelay(delay.toLong(), TimeUnit.SECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS,
                )
                .setConstraints(
                    Constraints.Builder().apply {
                        setRequiredNetworkType(NetworkType.CONNECTED)
                    }.build(),
                )
                .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            tag,
            ExistingWorkPolicy.REPLACE,
            workRequest,
        )
    }
}
