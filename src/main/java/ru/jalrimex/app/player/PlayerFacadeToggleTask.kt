/*
 * Pauses the live controller if it is playing and plays it otherwise. When no controller is alive,
 * it queues PendingToggle instead.
 */
package ru.jalrimex.app.player

class PlayerFacadeToggleTask : Runnable {
    override fun run() {
        val ctrl = PlayerFacadeImpl.alive()
        if (ctrl == null) {
            PlayerFacadeImpl.pendingActions.addLast(PendingToggle)
            return
        }
        if (ctrl.isPlaying) ctrl.pause() else ctrl.play()
    }
}
