/*
 * Defines the playback control contract: callers send commands such as play, seek, speed, pitch or
 * mode toggles and observe results through state.
 */
package ru.jalrimex.app.player

import kotlinx.coroutines.flow.StateFlow
import ru.jalrimex.app.data.Track

interface PlayerFacade {
    val state: StateFlow<PlayerState>
    fun play(track: Track, queue: List<Track>)
    fun toggle()
    fun pause()
    fun next()
    fun prev()
    fun seekTo(ms: Long)
    fun setSpeed(speed: Float)
    fun setPitchSemitones(semitones: Int)
    fun toggleShuffle()
    fun toggleRepeat()
    fun setVocalCancel(on: Boolean)
}
