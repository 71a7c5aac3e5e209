/*
 * Payload-free singleton party message, serialized under the name "pause".
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pause")
data object Pause : PartyMsg
