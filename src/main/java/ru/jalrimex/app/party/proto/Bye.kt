package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение об уходе стороны. */
@Serializable
@SerialName("bye")
data object Bye : PartyMsg
