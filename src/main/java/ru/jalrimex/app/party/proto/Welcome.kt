/*
 * Welcome message for a joiner, carrying its assigned singer id, host flag, room name, singer list
 * and a gain that defaults to 1.0.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("welcome")
data class Welcome(
    val singerId: Int,
    val isHost: Boolean,
    val roomName: String,
    val singers: List<SingerInfo>,
    val gain: Float = 1.0f,
) : PartyMsg
