/*
 * Party message tagged "gain" that carries a float value for a singer id.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("gain")
data class Gain(
    val singerId: Int,
    val value: Float,
) : PartyMsg
