/*
 * Calls syncState every 300 ms until the calling coroutine is cancelled.
 */
package ru.jalrimex.app.player

import kotlinx.coroutines.delay

suspend fun startTicker() {
    while (true) {
        delay(300)
        PlayerFacadeImpl.syncState()
    }
}
