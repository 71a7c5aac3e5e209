/*
 * Stateless deferred action that calls PlayerFacadeImpl.toggle when invoked.
 */
package ru.jalrimex.app.player

internal object PendingToggle : () -> Unit {
    override fun invoke() {
        PlayerFacadeImpl.toggle()
    }
}
