/*
 * Stores the pitch clamped to -6..6 semitones, so 9 becomes 6, then reapplies the playback
 * parameters.
 */
package ru.jalrimex.app.player

class PlayerFacadeSetPitchTask(
    private val semitones: Int,
) : Runnable {
    override fun run() {
        PlayerFacadeImpl.desiredPitchSemi = semitones.coerceIn(-6, 6)
        PlayerFacadeImpl.applyPlaybackParams()
    }
}
