/*
 * Payload-free singleton party message, serialized under the name "play".
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("play")
data object Play : PartyMsg
