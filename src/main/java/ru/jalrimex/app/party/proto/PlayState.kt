/*
 * Party message carrying position posMs and the playing flag, serialized as "playState".
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("playState")
data class PlayState(val posMs: Long, val playing: Boolean) : PartyMsg
