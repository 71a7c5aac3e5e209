package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Перемотать на позицию (ms). */
@Serializable @SerialName("seek")
data class Seek(val posMs: Long) : PartyMsg
