/*
 * Serializable description of one singer; only singerId and name are required, and the other
 * fields default to false or zero.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.Serializable

@Serializable
data class SingerInfo(
    val singerId: Int,
    val name: String,
    val isHost: Boolean = false,
    val muted: Boolean = false,
    val level: Float = 0f,
)
