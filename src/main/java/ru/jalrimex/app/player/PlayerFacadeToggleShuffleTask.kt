/*
 * Flips the shuffle mode on the live controller. When no controller is alive, it queues
 * PendingToggleShuffle instead.
 */
package ru.jalrimex.app.player

class PlayerFacadeToggleShuffleTask : Runnable {
    override fun run() {
        val ctrl = PlayerFacadeImpl.alive()
        if (ctrl == null) {
            PlayerFacadeImpl.pendingActions.addLast(PendingToggleShuffle)
            return
        }
        ctrl.shuffleModeEnabled = !ctrl.shuffleModeEnabled
    }
}
