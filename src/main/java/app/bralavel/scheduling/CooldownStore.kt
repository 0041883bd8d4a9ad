package app.bralavel.scheduling

import android.content.Context
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone

/**
 * Keeps, per service id, when a tone for that service last fired. Services missing from the
 * latest CUEData are dropped.
 */
class CooldownStore(context: Context) {
    private val prefs = context.getSharedPreferences("cue_cooldowns", Context.MODE_PRIVATE)

    fun update(data: CUEData) {
        val services = data.services ?: return
        val ids = listOfNotNull(services.lightShows, services.selfieCams, services.triviaGames, services.upns)
            .flatten()
            .map { it.service.id.toString() }
            .toSet()
        val editor = prefs.edit()
        prefs.all.keys.filter { it !in ids }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun record(tone: CUETone) {
        prefs.edit().putLong(tone.id.toString(), tone.timestamp).apply()
    }
}
