package ru.jalrimex.app.data

/** Аудиофайл с устройства */
data class Track(val id: Long, val title: String, val artist: String,
    val durationMs: Long, val path: String, val albumId: Long)
