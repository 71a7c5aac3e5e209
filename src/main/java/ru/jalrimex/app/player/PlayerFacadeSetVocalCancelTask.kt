/*
 * Sets the shared vocal-cancel flag, then calls syncState.
 */
package ru.jalrimex.app.player

class PlayerFacadeSetVocalCancelTask(
    private val on: Boolean,
) : Runnable {
    override fun run() {
        VocalCancelState.enabled = on
        PlayerFacadeImpl.syncState()
    }
}
