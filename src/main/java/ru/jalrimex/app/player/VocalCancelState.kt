package ru.jalrimex.app.player

/** Global toggle the running [VocalCancelProcessor] reads on each call. */
object VocalCancelState {
    /**
     * Volatile so a toggle from the UI thread is visible to the audio thread.
     */
    @Volatile
    var enabled: Boolean = false
}
