package ru.jalrimex.app.party.proto

import ru.jalrimex.app.data.LyricsDoc

/**
 * Что хост-сцена должна поставить на пульт своего плеера.
 */
data class StageSong(
    val title: String,
    val artist: String,
    val durationMs: Long,
    val doc: LyricsDoc?,
    val trackUrl: String,
    /** Обложка трека (JPEG base64); может отсутствовать. */
    val artJpegB64: String?,
)
