/*
 * Sets up shared app services once per process. Each initialize2 call stores the context and API
 * key in CueSettings. Sound effects, Fresco, WorkManager, NTP time sync and Sentry start only on
 * the first call, guarded by the initialized flag. AppExecutors is set up when the object is first
 * touched, before initialize2 runs, and the time sync needs it because it runs on its disk
 * executor.
 */
package com.selrodor.live

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import app.bralavel.SoundEffects
import app.bralavel.scheduling.CueSettings
import app.util.AppExecutors
import com.facebook.drawee.backends.pipeline.Fresco
import com.instacart.library.truetime.TrueTime
import io.sentry.Sentry
import java.io.IOException

object CueInitializer {
    private var initialized = false

    @JvmStatic
    fun initialize2(context: Context, apiKey: String?) {
        val settings = CueSettings
        settings.setContext(context)
        settings.setApiKey(apiKey)

        // One-time setup of the shared services
        if (!initialized) {
            loadSoundEffects(context)
            initFresco(context)
            initWorkManager(context)
            syncTimeInBackground()
            initSentry(context)
            initialized = true
        }
    }

    private fun syncTrueTime() {
        try {
            // Only an IOException is caught, and the result of the sync is just logged.
            TrueTime.build().withLoggingEnabled(false).withNtpHost("1.us.pool.ntp.org").initialize()
            Log.i("CUEInit", "Synced with NTP successfully. Now is ${TrueTime.now()}")
        }
        catch(e: IOException) {
            Log.w("CUEInit", "Fail to sync with NTP", e)
        }
    }

    private fun loadSoundEffects(context: Context) {
        SoundEffects.load(context)
    }

    private fun initSentry(context: Context) {
        val sentryKey = context.resources.getString(R.string.sentry_key)
        // An empty sentry_key resource leaves Sentry off, but startSentry can still be called
        // directly later.
        if (sentryKey.isEmpty()) {
            Log.i("CUEInit", "Sentry will not be initialized by default as its DNS is not valid.")
        } else {
            startSentry(sentryKey)
        }
    }

    fun startSentry(dns: String) {
        Log.i("CueInit", "Initializing Sentry with provided DNS.")
        Sentry.init(dns)
    }

    private fun initFresco(context: Context) {
        // String.toBoolean gives true only for "true", ignoring case, so any other value skips
        // Fresco.
        val shouldUseFresco = context.getString(R.string.cue_use_fresco).toBoolean()
        if (shouldUseFresco) {
            Fresco.initialize(context)
        }
    }

    /**
     * On a device the merged manifest's startup provider may have started WorkManager already.
     */
    private fun initWorkManager(context: Context) {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().build())
        }
    }

    private fun syncTimeInBackground() {
        // Runs on the disk executor so that the network round trip does not block the caller.
        AppExecutors.getInstance().diskExecutor.execute { syncTrueTime() }
    }

    init {
        AppExecutors.init()
    }
}
