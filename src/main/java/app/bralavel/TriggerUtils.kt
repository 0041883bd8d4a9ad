package app.bralavel

import android.content.Context
import com.selrodor.live.model.CUETriggerable

/**
 * Symbols are the trigger symbols of a service. The applied set is kept in the private "cue_demo"
 * preferences.
 */
object TriggerUtils {

    @JvmStatic
    fun collectSymbols(context: Context, triggerable: CUETriggerable): Set<String> =
        triggerable.service.triggers.orEmpty().mapNotNull { it.symbol }.toSet()

    /**
     * Replaces the previously applied set.
     */
    @JvmStatic
    fun applySymbols(context: Context, symbols: Set<String>) {
        context.getSharedPreferences("cue_demo", Context.MODE_PRIVATE)
            .edit()
            .putStringSet("demo:symbols", symbols)
            .apply()
    }
}
