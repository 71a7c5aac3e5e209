/*
 * Party message describing the loaded song: its metadata plus an optional lyrics document.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.jalrimex.app.data.LyricsDoc

/**
 * The serialized type name is songLoaded; doc may be left out and then defaults to null.
 */
@Serializable @SerialName("songLoaded")
data class SongLoaded(
    val title: String, val artist: String, val durationMs: Long,
    val hasLyrics: Boolean, val doc: LyricsDoc? = null,
) : PartyMsg
