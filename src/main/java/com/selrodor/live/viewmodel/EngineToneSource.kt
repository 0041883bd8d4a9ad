/*
 * Forwards triggers from the CUEEngine singleton to the TriggerListener. start installs this
 * object as the engine's receiver callback and stop clears it. run parses the symbols JSON into a
 * trigger, logs every trigger except mode 2 to analytics, and passes the mode, raw indices and
 * latency on, naming this source.
 */
package com.selrodor.live.viewmodel

import analytics.Analytics
import analytics.AnalyticsEvent
import android.content.Context
import com.selrodor.engine.CUEEngine
import com.selrodor.engine.CUEReceiverCallbackInterface
import com.selrodor.engine.CUETrigger
import com.selrodor.live.viewmodel.ToneLiveData.TriggerListener

class EngineToneSource(context: Context, callback: TriggerListener) : ToneSource(callback), CUEReceiverCallbackInterface {

    private val context: Context = context

    override fun start() {
        CUEEngine.getInstance().setReceiverCallback(this)
    }

    override fun stop() {
        CUEEngine.getInstance().setReceiverCallback(null)
    }

    override fun run(symbolsJson: String) {
        val trigger = CUETrigger.parse(symbolsJson)
        val mode = trigger.mode
        val rawIndices = trigger.rawIndices
        // Mode 2 triggers still reach the callback; only the analytics event is skipped.
        if (mode != 2) {
            Analytics.track(context, AnalyticsEvent.AnalyticsEventBuilder("event_triggerHeard")
                .param("timestampTrigger", "${System.currentTimeMillis()}-$rawIndices")
                .build()
            )
        }
        getCallback().onTriggerHeard(mode, rawIndices, trigger.latency.toLong(), this)
    }

    override fun getSourceName(): String {
        return "CUEEngineToneSource"
    }
}
