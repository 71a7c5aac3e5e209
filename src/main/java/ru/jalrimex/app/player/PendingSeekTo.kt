/*
 * Deferred seek that calls PlayerFacadeImpl.seekTo with the captured milliseconds when invoked.
 */
package ru.jalrimex.app.player

internal class PendingSeekTo(
    private val ms: Long,
) : () -> Unit {
    override fun invoke() {
        PlayerFacadeImpl.seekTo(ms)
    }
}
