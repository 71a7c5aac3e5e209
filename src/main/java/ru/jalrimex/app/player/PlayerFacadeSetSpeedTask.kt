/*
 * Stores the speed clamped to 0.5..1.5, so 2.0 becomes 1.5, then reapplies the playback
 * parameters.
 */
package ru.jalrimex.app.player

class PlayerFacadeSetSpeedTask(
    private val speed: Float,
) : Runnable {
    override fun run() {
        PlayerFacadeImpl.desiredSpeed = speed.coerceIn(0.5f, 1.5f)
        PlayerFacadeImpl.applyPlaybackParams()
    }
}
