package ru.jalrimex.app.data

import kotlinx.serialization.Serializable

/** Лучший результат пения на одну песню. */
@Serializable data class SingRecord(val best: Int = 0, val mode: String = "", val dateMs: Long = 0L, val plays: Int = 0)
