/*
 * Loads a queue into the live controller and starts playback at the requested track, from position
 * zero. When no controller is alive, the request is kept as a PendingPlay instead.
 */
package ru.jalrimex.app.player

import ru.jalrimex.app.data.Track

class PlayerFacadePlayTask(
    private val queue: List<Track>,
    private val track: Track,
) : Runnable {
    override fun run() {
        val ctrl = PlayerFacadeImpl.alive()
        if (ctrl == null) {
            PlayerFacadeImpl.pendingActions.addLast(PendingPlay(track, queue))
            return
        }
        // An empty queue falls back to a one-item queue holding just the track.
        val safeQueue = if (queue.isEmpty()) listOf(track) else queue
        PlayerFacadeImpl.queueById = safeQueue.associateBy { it.id.toString() }
        // A track absent from the queue gives -1, which is raised to 0, so playback starts at the
        // first item.
        val startIndex = safeQueue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        ctrl.setMediaItems(safeQueue.map { with(PlayerFacadeImpl) { it.toMediaItem() } }, startIndex, 0L)
        ctrl.prepare()
        ctrl.play()
    }
}
