/*
 * Compares detected CUETone values with the trigger symbols of a triggerable's service and derives
 * timing from the matched trigger. Each lookup walks the trigger list and stops at the first
 * trigger whose symbol equals the given id, so later duplicates are never used; a null trigger
 * list counts as no match.
 */
package app.bralavel

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.CUETrigger
import com.selrodor.live.model.CUETriggerable

object CueToneMatcher {

    @JvmStatic
    fun findTrigger(triggerable : CUETriggerable, toneId : String) : CUETrigger?{
        val triggers = triggerable.service.triggers ?: return null
        for (t in triggers) {
            if (t.symbol == toneId) { return t }
        }
        return null
    }

    /**
     * Adds the detection latency to the trigger's own offset, so an offset of 2000 and a latency
     * of 150 give 2150; a null id or no matching trigger gives 0.
     */
    @JvmStatic
    fun getTimeOffset(triggerable : CUETriggerable, toneId: String?, detectionLatency : Long) : Long {
        if (toneId == null) return 0L
        val triggers = triggerable.service.triggers ?: return 0L
        for (t in triggers) {
            if (t.symbol == toneId) { return t.timeOffset + detectionLatency }
        }
        return 0L
    }

    fun matchesTone(triggerable : CUETriggerable, tone : CUETone) : Boolean {
        val toneId = tone.trigger
        val service = triggerable.service

        if (TextUtils.isEmpty(toneId)) {
            // No trigger symbol on the tone: match on the service id
            return service.id == tone.id
        } else {
            // Match against the trigger symbols of the service
            val triggers = service.triggers ?: return false
            for (t in triggers) {
                if (t.symbol == toneId) return true
            }
            return false
        }
    }

    @JvmStatic
    fun containsAnyTone(triggerable : CUETriggerable, ids : List<String>?) : Boolean {
        if (null == ids || ids.isEmpty()) return false
        val triggers = triggerable.service.triggers ?: return false
        for (t in triggers) {
            for (id in ids) {
                if (t.symbol == id) return true
            }
        }
        return false
    }

    /**
     * Zero, negative lengths and Long.MAX_VALUE all count as invalid.
     */
    fun hasValidLength(triggerable : CUETriggerable) : Boolean {
        val l = triggerable.length
        return l > 0 && l != Long.MAX_VALUE
    }

    /**
     * The tone counts as expired once offset plus time since detection exceeds the length: length
     * 10000, offset 2150 and 8000 ms elapsed give 10150, which is expired.
     */
    fun isExpired(triggerable : CUETriggerable, cueTone: CUETone) : Boolean {
        val length = triggerable.length
        val elapsed = System.currentTimeMillis() - cueTone.timestamp
        var offset = getTimeOffset(triggerable, cueTone.trigger, cueTone.detectionLatency)
        val valid = (offset + elapsed) > length
        return valid
    }

    private const val API_KEY = "YOUR_API_KEY"
    @JvmStatic
    fun isValidApiKey(apiKey: String): Boolean {
        return API_KEY == apiKey
    }

    @JvmStatic
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
