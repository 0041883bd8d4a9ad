package app.repository

import analytics.JsonErrorListener
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEInstruction
import com.selrodor.live.model.bralavel.Flash
import com.selrodor.live.model.selfiecam.Filter
import com.selrodor.live.utils.cue.mapper.CUEFlashDeserializer
import com.selrodor.live.utils.cue.mapper.CueGenericDeserializer

/**
 * Parses the CUE feed. A bad flash, instruction or selfie-cam filter is reported to the listener
 * and replaced by a default one, so the rest of the feed still parses.
 */
class CueDataParser(private val listener: JsonErrorListener) {
  private val gson: Gson = GsonBuilder()
    .registerTypeAdapter(Flash::class.java, CUEFlashDeserializer(listener))
    .registerTypeAdapter(CUEInstruction::class.java, CueGenericDeserializer(listener, CUEInstruction()))
    .registerTypeAdapter(Filter::class.java, CueGenericDeserializer(listener, Filter()))
    .create()

  /**
   * Returns null, after reporting to the listener, when the feed as a whole does not parse.
   */
  fun parse(data: String): CUEData? =
    try {
      gson.fromJson(data, CUEData::class.java)
    } catch (e: Exception) {
      listener.onJsonParseError(data, e)
      null
    }
}
