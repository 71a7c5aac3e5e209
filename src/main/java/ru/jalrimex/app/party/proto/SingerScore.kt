/*
 * Serializable record of a singer's id and name, with optional score and title.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.Serializable

@Serializable
data class SingerScore(
    val singerId: Int,
    val name: String,
    val score: Int? = null,
    val title: String = "",
)
