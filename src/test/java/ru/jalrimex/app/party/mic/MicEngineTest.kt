/*
 * Checks MicEngineImpl's reconnect backoff against a server that accepts each connection and
 * closes it at once.
 */
package ru.jalrimex.app.party.mic

import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.jalrimex.app.party.ToneMic
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.party.proto.MicPhase
import ru.jalrimex.app.party.waitFor

class MicEngineTest {
    /** A stage that drops every connection at once: the mic retries after 100, 200, 400, 800, 800 ms. */
    @Test fun aDroppedMicRetriesWithDoublingBackoffUpToEightTimesTheBase() {
        val server = ServerSocket(0)
        val at = CopyOnWriteArrayList<Long>()
        // Each accepted socket is closed immediately, and its arrival time in ms is recorded.
        thread(isDaemon = true) { runCatching { while (true) server.accept().use { at += System.nanoTime() / 1_000_000 } } }
        val mic = MicEngineImpl(ToneMic(), reconnectBaseMs = 100)
        try {
            mic.connect(JoinInfo("127.0.0.1", server.localPort, "t", "Сцена"), "d", "n")
            // Six arrivals give the five gaps checked below.
            assertTrue(waitFor(10_000) { at.size >= 6 })
            // While it keeps retrying, the phase is LOST.
            assertEquals(MicPhase.LOST, mic.state.value.phase)
            val gaps = at.zipWithNext { a, b -> b - a }.take(5)
            // Each gap may be 5 ms early or up to 700 ms late for scheduling slack. The failure
            // message prints all the gaps.
            listOf(100, 200, 400, 800, 800).forEachIndexed { i, ms -> assertTrue("$gaps", gaps[i] in ms - 5..ms + 700) }
        } finally { mic.disconnect(); server.close() }
    }
}
