package app.bralavel

import android.content.Context
import com.selrodor.live.model.CUEInstruction

/**
 * Localizes instructions: a title or subtitle that names a string resource is replaced by that
 * string in the current locale; any other text and the image are kept.
 */
object InstructionTranslator {

    @JvmStatic
    fun translate(context: Context, instructions: Array<CUEInstruction>): Array<CUEInstruction> =
        instructions.map {
            CUEInstruction(localize(context, it.title), localize(context, it.subtitle), it.image)
        }.toTypedArray()

    private fun localize(context: Context, text: String?): String? {
        if (text.isNullOrEmpty()) return text
        val id = context.resources.getIdentifier(text, "string", context.packageName)
        return if (id != 0) context.getString(id) else text
    }
}
