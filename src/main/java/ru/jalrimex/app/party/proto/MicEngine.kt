/*
 * Declares a party client whose connect and disconnect drive an observable StateFlow state, with
 * send methods for gain, mute, song loading and playback.
 */
package ru.jalrimex.app.party.proto

import kotlinx.coroutines.flow.StateFlow

interface MicEngine {
    val state: StateFlow<MicUiState>
    fun connect(join: JoinInfo, deviceId: String, name: String)
    fun disconnect()
    fun sendGain(singerId: Int, value: Float)
    fun setMuted(muted: Boolean)
    fun sendLoadSong(msg: LoadSong)
    fun sendPlay()
    fun sendPause()
    fun sendSeek(posMs: Long)
}
