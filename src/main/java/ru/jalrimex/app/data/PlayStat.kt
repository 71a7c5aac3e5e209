/*
 * Serializable play counter with last play time in milliseconds.
 */
package ru.jalrimex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayStat(val count: Int = 0, val lastMs: Long = 0)
