/*
 * Keeps one MQTT client connection and routes incoming messages to listeners registered per topic.
 * The constructor starts an asynchronous connect with automatic reconnect and a persistent
 * session. subscribe records each listener in a topic map, and sends a broker subscription only
 * when no initial connect is pending and the client is connected. After the first connect
 * succeeds, and on each automatic reconnect, resubscribeAll replays the map so that topics
 * registered while offline reach the broker.
 */
package app.bralavel.scheduling

import android.content.Context
import android.util.Log
import com.selrodor.live.R
import info.mqtt.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class MqttRepository(context: Context) {
    /**  An interface which should be implemented by all message listeners  */
    interface MessageListener {
        /**  Method to be called when a message arrives on a particular topic.  */
        fun onMessage(topic: String, payload: String)
    }

    private val callback: MqttCallbackExtended = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            if (debugLogging) {
                Log.i(TAG, "Connection to MQTT established. reconnect=$reconnect")
            }
            // Listeners added while the connection was lost are subscribed now.
            if (reconnect) {
                resubscribeAll()
            }
        }

        override fun connectionLost(cause: Throwable?) {
            if (debugLogging) {
                Log.w(TAG, "Connection to MQTT server is lost", cause)
            }
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            val text = String(message.payload, Charsets.UTF_8)
            // Lookup uses the literal topic the message arrived on, so listeners are found only if
            // they were registered under that same string; the payload is decoded as UTF-8 and any
            // other topic is dropped silently.
            subscribers[topic]?.forEach { subscriber ->
                subscriber.onMessage(topic, text)
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {

        }
    }
    private val client: MqttAndroidClient = MqttAndroidClient(
        context.applicationContext,
        context.getString(R.string.cue_mqtt_connection_url),
        MqttAsyncClient.generateClientId()
    )
    /**
     * The ordered map and sets keep listeners in the order they were added. A listener added twice
     * to one topic is stored once.
     */
    private val subscribers: MutableMap<String, MutableSet<MessageListener>> = LinkedHashMap()
    /**
     * Non-null from the connect call until its onSuccess clears it; subscribe checks it so that
     * broker subscriptions wait until resubscribeAll runs.
     */
    private var connectToken: IMqttToken? = null

    init {
        client.setCallback(callback)
        val connectOptions = MqttConnectOptions()
        connectOptions.setAutomaticReconnect(true)
        connectOptions.setCleanSession(false)
        try {
            connectToken = client.connect(connectOptions, null, object : ActionCallback("mqtt connection") {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    super.onSuccess(asyncActionToken)
                    val opts = DisconnectedBufferOptions()
                    opts.isBufferEnabled = true
                    // At most one outgoing message is held while the client is disconnected.
                    opts.bufferSize = 1
                    client.setBufferOpts(opts)
                    connectToken = null
                    resubscribeAll()
                }
            })
        } catch (ex: MqttException) {
            if (debugLogging) {
                Log.e(TAG, "Failed to connect to server", ex)
            }
        }
    }

    /**
     * Calls subscribe once per listener, so a topic with three listeners sends three subscribe
     * requests. Re-adding a listener that is already present leaves the map unchanged while it is
     * being iterated.
     */
    private fun resubscribeAll() {
        for (topic in subscribers.keys) {
            subscribers[topic]?.forEach { subscriber ->
                subscribe(topic, subscriber)
            }
        }
    }

    /**
     * An unknown topic returns at once. The broker unsubscribe is sent only when the last listener
     * leaves; the empty set stays in the map and gives resubscribeAll nothing to replay.
     */
    fun unsubscribe(topic: String, listener: MessageListener) {
        val forTopic = subscribers[topic] ?: return
        forTopic.remove(listener)
        if (forTopic.isEmpty()) {
            client.unsubscribe(topic)
        }
    }

    /**
     * QoS 2, not retained; the outcome is only logged through ActionCallback.
     */
    fun publish(topic: String, payload: String) {
        client.publish(topic, payload.toByteArray(), 2, false, null,
            ActionCallback("publish-$topic"))
    }

    fun subscribe(topic: String, listener: MessageListener) {
        try {
            val forTopic = subscribers.getOrPut(topic) { LinkedHashSet() }
            forTopic.add(listener)
            val _connectToken = connectToken
            // Example: a subscribe made while the initial connect is still running is only
            // recorded, and the connect's onSuccess sends it later. If the client is disconnected,
            // the reconnect callback sends it.
            if (_connectToken == null || _connectToken.isComplete) {
                if (client.isConnected) {
                    client.subscribe(topic, 2, null, ActionCallback("subscription"))
                }
            }
        } catch (ex: MqttException) {
            if (debugLogging) {
                Log.e(TAG, "Failed to subscribe to topic", ex)
            }
        }
    }

    /**
     * Only logs the outcome of an action. It is open so that the connect callback can extend
     * onSuccess.
     */
    private open class ActionCallback(private val actionName: String) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            if (debugLogging) {
                Log.d(TAG, "$actionName success")
            }
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            if (debugLogging) {
                Log.e(TAG, "$actionName failed", exception)
            }
        }

    }

    companion object {
        /**
         * While false, every Log call in this class is skipped.
         */
        private val debugLogging = false
        private val TAG = "CUEMqttRepository"
    }
}
