/*
 * Seeks the live controller to ms milliseconds. When no controller is alive, it queues a
 * PendingSeekTo that carries ms.
 */
package ru.jalrimex.app.player

class PlayerFacadeSeekToTask(
    private val ms: Long,
) : Runnable {
    override fun run() {
        val ctrl = PlayerFacadeImpl.alive()
        if (ctrl == null) {
            PlayerFacadeImpl.pendingActions.addLast(PendingSeekTo(ms))
            return
        }
        ctrl.seekTo(ms)
    }
}
