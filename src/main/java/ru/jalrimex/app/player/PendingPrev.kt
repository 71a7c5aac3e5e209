/*
 * Stateless deferred action that calls PlayerFacadeImpl.prev when invoked.
 */
package ru.jalrimex.app.player

internal object PendingPrev : () -> Unit {
    override fun invoke() {
        PlayerFacadeImpl.prev()
    }
}
