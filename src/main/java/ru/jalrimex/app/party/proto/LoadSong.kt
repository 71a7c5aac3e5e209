package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.jalrimex.app.data.LyricsDoc

/** `loadSong` message. */
@Serializable
@SerialName("loadSong")
data class LoadSong(
    val title: String,
    val artist: String,
    val durationMs: Long,
    val doc: LyricsDoc? = null,
    val trackUrl: String,
    val artJpegB64: String? = null,
) : PartyMsg
