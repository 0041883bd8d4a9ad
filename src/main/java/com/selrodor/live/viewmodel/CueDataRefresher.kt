package com.selrodor.live.viewmodel

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Expiring keeps the cached feed and tells a running CUEActivity (ACTION_EXPIRED) that the feed its
 * screens hold is stale, so it reloads the feed from the cache. With no activity it changes nothing.
 */
class CueDataRefresher private constructor() {

    fun expire(context: Context) {
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(Intent(ACTION_EXPIRED))
    }

    companion object {
        const val ACTION_EXPIRED = "com.selrodor.live.DATA_EXPIRED"

        @JvmStatic
        val instance = CueDataRefresher()
    }
}
