/*
 * Carries a denial reason as a plain string; the companion defines three reason values, but any
 * string is accepted.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Отказ с причиной. */
@Serializable
@SerialName("denied")
data class Denied(val reason: String) : PartyMsg {
    companion object {
        const val ROOM_FULL = "room_full"
        const val BAD_TOKEN = "bad_token"
        const val BAD_VERSION = "bad_version"
    }
}
