/*
 * Deserializes a Flash with a plain default Gson; on any exception it reports the raw JSON to the
 * logger and returns a new default Flash instead of failing the surrounding parse.
 */
package com.selrodor.live.utils.cue.mapper

import analytics.JsonErrorListener
import com.selrodor.live.model.bralavel.Flash
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CUEFlashDeserializer(private val logger: JsonErrorListener) : JsonDeserializer<Flash> {
    private val gson = Gson()

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Flash =
        try {
            gson.fromJson(json, Flash::class.java)
        } catch (e: Exception) {
            logger.onJsonParseError(json.toString(), e)
            Flash()
        }
}
