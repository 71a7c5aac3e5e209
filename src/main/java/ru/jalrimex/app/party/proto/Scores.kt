/*
 * Party message holding a list of singer scores, serialized under the type tag "scores".
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("scores")
data class Scores(val results: List<SingerScore>) : PartyMsg
