/*
 * Turns MQTT messages on a "live/"-prefixed topic into triggers once CUEData enables them.
 * onCueData sets the enabled and dry-run flags and subscribes or unsubscribes to match, and start
 * does nothing while disabled. Each non-empty message is parsed from JSON and logged to analytics.
 * Unless in dry run, its trigger goes to the listener at timestamp plus delay: either later
 * through the handler, or at once with the lateness passed as latency.
 */
package com.selrodor.live.viewmodel

import analytics.Analytics
import analytics.AnalyticsEvent
import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import app.bralavel.scheduling.CueSettings
import app.bralavel.scheduling.MqttRepository
import app.util.TimeUtils
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CueMqttPayload
import com.selrodor.live.viewmodel.ToneLiveData.TriggerListener
import com.google.gson.Gson

class MqttToneSource(context: Context, callback: TriggerListener) :
    ToneSource(callback), MqttRepository.MessageListener {

    private val gson: Gson
    private val mqttClient: MqttRepository
    /**
     * The no-argument Handler binds to the looper of the thread that builds this source, so
     * delayed triggers run on that thread.
     */
    private val handler = Handler()
    private val context: Context
    private val topic: String
    private var mqttEnabled = false
    private var dryRun = false
    private var started = false

    override fun onCueData(cueData: CUEData) {
        super.onCueData(cueData)
        // Dry run alone also enables the subscription, so messages are still logged but never
        // triggered.
        mqttEnabled = cueData.usesMqtt || cueData.usesMqttDryRun
        dryRun = cueData.usesMqttDryRun

        if (debugLogging) Log.i(tag, "MQTT is enabled=${mqttEnabled} isStarted=${started}")
        // The started guard keeps repeated CUEData updates from subscribing a second time. Data
        // that turns both flags off stops the subscription.
        if (mqttEnabled && !started) {
            start()
        } else if (!mqttEnabled && started) {
            stop()
        }
    }

    override fun start() {
        if (!mqttEnabled) {
            return
        }
        started = true
        mqttClient.subscribe(topic, this)
    }

    override fun stop() {
        mqttClient.unsubscribe(topic, this)
        started = false
    }

    override fun onMessage(topic: String, payload: String) {
        if (debugLogging) Log.d(tag, "payload topic=${topic} data=${payload}")
        if (TextUtils.isEmpty(payload)) {
            return
        }
        val message = gson.fromJson(payload, CueMqttPayload::class.java)
        Analytics.track(
            context, AnalyticsEvent.AnalyticsEventBuilder("event_mqtt_triggerHeard")
                .param("timestampTrigger", "${System.currentTimeMillis()}-${message.trigger}")
                .build()
        )
        if(debugLogging) Log.i(tag, "isDryRun=${dryRun}")
        if (!dryRun) {
            // The arithmetic against the message timestamp uses TimeUtils time; the system clock
            // is read only for the log.
            val now = TimeUtils.getCurrentTimeMillis()
            val systemNow = System.currentTimeMillis();
            if (debugLogging) Log.d(tag, "now system=${systemNow} truetime=${now} diff=${systemNow-now}")
            if (debugLogging) {
                Log.d(tag, "timestamp=${message.timestamp} delay=${message.delay}")
                Log.d(tag,"timestamp - now = ${message.timestamp - now}")
            }
            // Example: timestamp 10_000, now 9_800 and delay 500 give 700 ms to wait; with now at
            // 10_600 the result is -100, so the trigger fires at once with latency 100.
            val timeout = message.timestamp - now + message.delay
            if (debugLogging) Log.d(tag, "trigger timeout=${timeout}")
            if (timeout > 0) {
                handler.postDelayed({ getCallback().onTriggerHeard(0, message.trigger, 0, this) }, timeout)
            } else {
                getCallback().onTriggerHeard(0, message.trigger, -timeout, this)
            }
        }
    }

    override fun getSourceName(): String {
        return "CUEMqttToneSource"
    }

    companion object {
        private const val tag = "CUEMqttToneSource"
        private const val debugLogging = false
    }

    init {
        this.context = context.applicationContext
        // The topic is read once at construction, so a later prefix change does not reach an
        // existing instance.
        this.topic = "live/" + CueSettings.topicPrefix()
        this.gson = Gson()
        this.mqttClient = MqttRepository(context)
    }
}
