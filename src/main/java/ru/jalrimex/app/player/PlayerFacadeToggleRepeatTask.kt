/*
 * Advances the live controller's repeat mode by one step. When no controller is alive, it queues
 * PendingToggleRepeat so the step can be applied later.
 */
package ru.jalrimex.app.player

import androidx.media3.common.Player

class PlayerFacadeToggleRepeatTask : Runnable {
    override fun run() {
        val ctrl = PlayerFacadeImpl.alive()
        if (ctrl == null) {
            PlayerFacadeImpl.pendingActions.addLast(PendingToggleRepeat)
            return
        }
        // Cycles OFF -> ALL -> ONE -> OFF
        ctrl.repeatMode = when (ctrl.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            // Any mode other than OFF or ALL goes back to OFF.
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }
}
