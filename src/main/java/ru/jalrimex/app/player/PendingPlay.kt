/*
 * Deferred play request: invoking it calls PlayerFacadeImpl.play with the captured track and
 * queue.
 */
package ru.jalrimex.app.player

import ru.jalrimex.app.data.Track

internal class PendingPlay(
    private val track: Track,
    private val queue: List<Track>,
) : () -> Unit {
    override fun invoke() {
        PlayerFacadeImpl.play(track, queue)
    }
}
