/*
 * Bridges broadcast tone notifications to the shared TriggerListener. start registers a nested
 * listener and stop unregisters it. Each tone heard is logged to analytics and then forwarded with
 * mode and latency both zero, naming this source.
 */
package com.selrodor.live.viewmodel

import analytics.Analytics
import analytics.AnalyticsEvent
import android.content.Context
import broadcast.ToneListener
import com.selrodor.live.viewmodel.ToneLiveData.TriggerListener

class BroadcastToneSource(context: Context, callback: TriggerListener) : ToneSource(callback) {

    /**
     * start and stop both use this application context, so registration and unregistration go
     * through the same context.
     */
    private val context: Context = context.applicationContext

    class BroadcastToneListener(private val context: Context, private val callback: TriggerListener, private val source: BroadcastToneSource) : ToneListener() {
        override fun onTone(tone: String) {
            Analytics.track(context, AnalyticsEvent.AnalyticsEventBuilder("event_bleTrigger")
                .param("timestampTrigger", "${System.currentTimeMillis()}-$tone")
                .build()
            )
            callback.onTriggerHeard(0, tone, 0, source)
        }
    }

    private val toneListener = BroadcastToneListener(context, callback, this)

    override fun start() {
        toneListener.register(context)
    }

    override fun stop() {
        toneListener.unregister(context)
    }

    override fun getSourceName(): String {
        return "CUEBroadcastToneSource"
    }
}
