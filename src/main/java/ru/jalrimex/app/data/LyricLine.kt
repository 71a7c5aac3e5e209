package ru.jalrimex.app.data

import kotlinx.serialization.Serializable

/** Строка текста: `t` — время начала в мс (null — без таймкода), `orig` — текст. */
@Serializable
data class LyricLine(
    val t: Long? = null,
    val orig: String,
    val tr: String? = null,
    val words: List<List<Long>>? = null,
)
