package com.selrodor.live

import analytics.Analytics
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.repository.CueDataParser
import app.repository.LocalDataSource
import app.repository.NetworkDataSource
import app.util.AppExecutors

/**
 * Fetches the feed for an API key into the cache.
 */
object CUEController {

    init {
        AppExecutors.init()
    }

    /**
     * Downloads on the network executor and caches the feed only once it parses, as
     * CUEDataRepository does. The callback runs on the main thread afterwards, also when the
     * download failed and the cache kept the last good feed.
     */
    @JvmStatic
    @JvmOverloads
    fun fetchCueTheme(context: Context, apiKey: String, callback: () -> Unit = {}) {
        val appContext = context.applicationContext
        AppExecutors.getInstance().networkExecutor.execute {
            NetworkDataSource(appContext).downloadData(apiKey)?.let { data ->
                if (CueDataParser(Analytics(appContext)).parse(data) != null) {
                    LocalDataSource(appContext).saveData(data)
                }
            }
            Handler(Looper.getMainLooper()).post(callback)
        }
    }
}
