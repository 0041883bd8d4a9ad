package app.bralavel.scheduling

import android.content.Context
import com.selrodor.live.R

/**
 * Process-wide SDK settings, set by CueInitializer on every initialize2 call.
 */
object CueSettings {
    private lateinit var context: Context
    private var apiKey: String? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    fun setApiKey(apiKey: String?) {
        this.apiKey = apiKey
    }

    /**
     * The key given to setApiKey, or the bundled client key when none (or an empty one) was given.
     */
    fun getDefaultApiKey(): String =
        apiKey?.takeUnless { it.isEmpty() } ?: context.getString(R.string.cue_client_api_key)

    /**
     * MQTT topics are per client, so the prefix is the current API key.
     */
    fun topicPrefix(): String = getDefaultApiKey()
}
