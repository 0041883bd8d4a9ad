package com.selrodor.live.viewmodel

import android.content.Context

/**
 * Expiring drops the cached feed kept by LocalDataSource, so the cache yields nothing and the next
 * data that arrives is fetched from the network.
 */
class CueDataRefresher private constructor() {

    fun expire(context: Context) {
        context.applicationContext.deleteFile(CACHE_FILE)
    }

    companion object {
        /**
         * LocalDataSource's cache file in the app's private files.
         */
        private const val CACHE_FILE = "CUEDataV2.json"

        @JvmStatic
        val instance = CueDataRefresher()
    }
}
