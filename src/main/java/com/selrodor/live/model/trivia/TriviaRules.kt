/*
 * Holds trivia rules text read from JSON by Gson: a title, a game-start string and three rows of
 * paired left and right body strings, all optional.
 */
package com.selrodor.live.model.trivia

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so keys missing from the JSON stay null.
 */
data class TriviaRules(
    @SerializedName("title") val title: String? = null,

    @SerializedName("gameStartsIn") val gameStartsIn: String? = null,

    @SerializedName("bodyLeft1") val bodyLeft1: String? = null,
    @SerializedName("bodyRight1") val bodyRight1: String? = null,

    @SerializedName("bodyLeft2") val bodyLeft2: String? = null,
    @SerializedName("bodyRight2") val bodyRight2: String? = null,

    @SerializedName("bodyLeft3") val bodyLeft3: String? = null,
    @SerializedName("bodyRight3") val bodyRight3: String? = null
)
