/*
 * Field-less singleton PartyMsg, serialized under the name "songEnded", carrying no data.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("songEnded")
data object SongEnded : PartyMsg
