package app.bralavel.scheduling

import android.content.Context

/**
 * Keeps the last trigger, so it can be restored after a restart, and the time each UPN tone last
 * fired, for its cooldown. Both survive restarts in private preferences.
 */
class TriggerStorage(context: Context) {

    class StoredTrigger(val mode: Int, val tone: String, val detectionLatency: Long, val timestamp: Long)

    private val prefs = context.getSharedPreferences("cue_triggers", Context.MODE_PRIVATE)

    fun load(): StoredTrigger? {
        val tone = prefs.getString(KEY_TONE, null) ?: return null
        return StoredTrigger(
            prefs.getInt(KEY_MODE, 0),
            tone,
            prefs.getLong(KEY_LATENCY, 0),
            prefs.getLong(KEY_TIMESTAMP, 0)
        )
    }

    fun save(trigger: StoredTrigger) {
        prefs.edit()
            .putInt(KEY_MODE, trigger.mode)
            .putString(KEY_TONE, trigger.tone)
            .putLong(KEY_LATENCY, trigger.detectionLatency)
            .putLong(KEY_TIMESTAMP, trigger.timestamp)
            .apply()
    }

    /**
     * Forgets the last trigger; the cooldown marks are kept.
     */
    fun clear() {
        prefs.edit().remove(KEY_MODE).remove(KEY_TONE).remove(KEY_LATENCY).remove(KEY_TIMESTAMP).apply()
    }

    /**
     * 0 when the tone was never marked.
     */
    fun lastTriggeredAt(tone: String): Long = prefs.getLong(KEY_FIRED + tone, 0)

    fun markTriggered(tone: String, time: Long) {
        prefs.edit().putLong(KEY_FIRED + tone, time).apply()
    }

    companion object {
        private const val KEY_MODE = "last:mode"
        private const val KEY_TONE = "last:tone"
        private const val KEY_LATENCY = "last:latency"
        private const val KEY_TIMESTAMP = "last:timestamp"
        private const val KEY_FIRED = "fired:"
    }
}
