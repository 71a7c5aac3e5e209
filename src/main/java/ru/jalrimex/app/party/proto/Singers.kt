/*
 * PartyMsg variant, serialized under the name "singers", carrying a list of SingerInfo.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("singers")
data class Singers(val singers: List<SingerInfo>) : PartyMsg
