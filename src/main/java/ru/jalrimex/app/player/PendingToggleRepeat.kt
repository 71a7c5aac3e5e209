/*
 * Stateless deferred action that calls PlayerFacadeImpl.toggleRepeat when invoked.
 */
package ru.jalrimex.app.player

internal object PendingToggleRepeat : () -> Unit {
    override fun invoke() {
        PlayerFacadeImpl.toggleRepeat()
    }
}
