package ru.jalrimex.app.party.proto

import ru.jalrimex.app.data.LyricsDoc

/** Снимок состояния экрана микрофона. */
data class MicUiState(
    val phase: MicPhase = MicPhase.IDLE,
    val roomName: String = "",
    val singerId: Int = 0,
    val isHost: Boolean = false,
    val singers: List<SingerInfo> = emptyList(),
    val deniedReason: String? = null,
    /** Локальный уровень микрофона. */
    val micLevel: Float = 0f,
    /** Заглушён ли микрофон. */
    val muted: Boolean = false,
    val myGain: Float = 1f,
    /** Эта сторона стала хостом. */
    val becameHost: Boolean = false,
    /** Был ли хоть раз в комнате. */
    val everInRoom: Boolean = false,
    val scoring: Boolean = false,
    val songTitle: String? = null,
    val songArtist: String? = null,
    val doc: LyricsDoc? = null,
    val durationMs: Long = 0,
    val posMs: Long = 0,
    val playing: Boolean = false,
    val results: List<SingerScore> = emptyList(),
)
