package ru.jalrimex.app.player

/**
 * Stateless deferred action that calls PlayerFacadeImpl.toggleShuffle when invoked.
 */
internal object PendingToggleShuffle : () -> Unit {
    override fun invoke() {
        PlayerFacadeImpl.toggleShuffle()
    }
}
