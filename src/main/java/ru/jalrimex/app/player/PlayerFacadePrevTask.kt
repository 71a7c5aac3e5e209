/*
 * Moves the live controller to the previous media item. When no controller is alive, it queues
 * PendingPrev instead.
 */
package ru.jalrimex.app.player

class PlayerFacadePrevTask : Runnable {
    override fun run() {
        val ctrl = PlayerFacadeImpl.alive()
        if (ctrl == null) {
            PlayerFacadeImpl.pendingActions.addLast(PendingPrev)
            return
        }
        ctrl.seekToPreviousMediaItem()
    }
}
