/*
 * Deserializes a value with a plain default Gson, targeting the runtime class of
 * defaultReturnValue; on any exception it reports the raw JSON to the logger and returns that same
 * default instance.
 */
package com.selrodor.live.utils.cue.mapper

import analytics.JsonErrorListener
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CueGenericDeserializer<T : Any>(
    private val logger: JsonErrorListener, private val defaultReturnValue: T
) : JsonDeserializer<T> {

    companion object {
        private val gson = Gson()
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T =
        try {
            gson.fromJson(json, defaultReturnValue::class.java)
        } catch (e: Exception) {
            logger.onJsonParseError(json.toString(), e)
            defaultReturnValue
        }
}
