/*
 * Holds an immutable snapshot of playback, as published by the facade's state flow; the defaults
 * describe idle playback at normal speed and pitch.
 */
package ru.jalrimex.app.player

import androidx.media3.common.Player
import ru.jalrimex.app.data.Track

/**
 * copy() derives an updated snapshot with one field changed.
 */
data class PlayerState(
    val track: Track? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val isPlaying: Boolean = false,
    /** Media3 Player.REPEAT_MODE_OFF/ONE/ALL. */
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val repeat: Boolean = false,
    val shuffle: Boolean = false,
    val speed: Float = 1f,
    val pitchSemitones: Int = 0,
    val vocalCancel: Boolean = false,
)
