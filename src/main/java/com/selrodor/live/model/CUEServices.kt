package com.selrodor.live.model

import com.google.gson.annotations.SerializedName
import com.selrodor.live.model.bralavel.BralaVel
import com.selrodor.live.model.live.LiveController
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.model.upn.CUEUpnContainer

/**
 * The services of the feed, one list per kind. Every field is nullable with a null default, so a
 * missing list parses as null. triviaGames must stay the third property: callers destructure it.
 */
data class CUEServices(
    @SerializedName("lightShows") val lightShows: List<BralaVel>? = null,
    @SerializedName("selfieCams") val selfieCams: List<SelfieCam>? = null,
    @SerializedName("triviaGames") val triviaGames: List<TriviaGame>? = null,
    @SerializedName("upns") val upns: List<CUEUpnContainer>? = null,
    @SerializedName("liveControllers") val liveControllers: List<LiveController>? = null,
    @SerializedName("sections") val sections: Array<String>? = null
)
