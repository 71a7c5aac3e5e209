package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Состояние микрофона поющего: заглушён ли и уровень. */
@Serializable
@SerialName("micState")
data class MicState(val muted: Boolean, val level: Float) : PartyMsg
