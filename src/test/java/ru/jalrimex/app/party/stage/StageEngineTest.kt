/*
 * Tests the stage engine end to end. startStage gives back the stage and a join value, and each
 * test connects to it with a MicEngineImpl or a Guest client. The tests then wait for a result in
 * one of two ways: waitFor polls the stage's or the mic's state flow, and Guest.next blocks until
 * a message of the named type arrives. StageLog records each player call as a string, so the order
 * of those strings shows what the stage asked its player to do. Every test stops the stage in
 * finally, so a failed assertion does not leave the server running.
 */
package ru.jalrimex.app.party.stage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.party.Guest
import ru.jalrimex.app.party.StageLog
import ru.jalrimex.app.party.ToneMic
import ru.jalrimex.app.party.mic.MicEngineImpl
import ru.jalrimex.app.party.proto.Denied
import ru.jalrimex.app.party.proto.LoadSong
import ru.jalrimex.app.party.proto.MicPhase
import ru.jalrimex.app.party.proto.MicState
import ru.jalrimex.app.party.proto.ScoreReport
import ru.jalrimex.app.party.proto.Scores
import ru.jalrimex.app.party.proto.Seek
import ru.jalrimex.app.party.proto.Singers
import ru.jalrimex.app.party.proto.SongEnded
import ru.jalrimex.app.party.proto.SongLoaded
import ru.jalrimex.app.party.proto.StagePhase
import ru.jalrimex.app.party.proto.StageSong
import ru.jalrimex.app.party.proto.Welcome
import ru.jalrimex.app.party.startStage
import ru.jalrimex.app.party.waitFor

class StageEngineTest {
    /**
     * The default track URL comes back in the log as "load <url>", which is how the test links a
     * guest's LoadSong to the stage's player call.
     */
    private fun song(url: String = "http://127.0.0.1:48124/track/7") = LoadSong("Song", "Artist", 3_000, trackUrl = url)

    /** Job 11: a phone's mic joins the stage, runs a song on the stage's player, sings and gets its score. */
    @Test fun stageRunsASongForAGuestMic() {
        val log = StageLog()
        val (stage, join) = startStage(log)
        // The tone's level of 0.5 is what the stage is expected to report for this singer.
        val mic = MicEngineImpl(ToneMic(0.5f), micStatePeriodMs = 50)
        try {
            mic.connect(join, "phone-1", "Маша")
            assertTrue(waitFor { mic.state.value.phase == MicPhase.IN_ROOM && mic.state.value.isHost })
            assertTrue(waitFor { stage.state.value.singers.singleOrNull()?.run { name == "Маша" && isHost && level == 0.5f } == true })
            assertEquals(StagePhase.LOBBY, stage.state.value.phase)
            mic.sendLoadSong(song())
            assertTrue(waitFor { mic.state.value.songTitle == "Song" })
            mic.sendPause(); mic.sendSeek(1_500); mic.sendPlay()
            // The stage adds its own "play" right after "load", so this list holds five calls for
            // the three transport commands the mic sent after loading.
            assertTrue(waitFor { log.calls == listOf("load http://127.0.0.1:48124/track/7", "play", "pause", "seek 1500", "play") })
            // Waits until the log has counted more than 20 frames, so the mic's audio is known to
            // reach the stage before scoring is tested.
            assertTrue(waitFor { log.frames > 20 })
            // A player position report that says the player is playing must reach the mic as its
            // playing flag.
            stage.onPlayerPosition(0, true)
            assertTrue(waitFor { mic.state.value.playing })
            stage.onPlaybackEnded()
            // Ending playback moves the stage to RESULTS and sends the same results to every
            // connected mic, which the next assertion checks entry by entry.
            assertTrue(waitFor { stage.state.value.phase == StagePhase.RESULTS && mic.state.value.results.isNotEmpty() })
            assertEquals(stage.state.value.results, mic.state.value.results)
            assertEquals("Маша", mic.state.value.results.single().name)
        } finally { mic.disconnect(); stage.stop() }
    }

    @Test fun hostRoleGoesToTheLowestSeatAndALastHostLeavingPauses() {
        val log = StageLog()
        val (stage, join) = startStage(log)
        try {
            val a = Guest(join, "a"); assertTrue(a.next<Welcome>().isHost)
            val b = Guest(join, "b"); assertFalse(b.next<Welcome>().isHost)
            // Sent while b is not the host, so no "seek 1" may appear in the log; the MicState
            // with true is expected to show b as muted.
            b.send(Seek(1)); b.send(MicState(true, 0f)) // a guest's seek is ignored
            assertTrue(waitFor { stage.state.value.singers.any { it.name == "b" && it.muted } })
            a.close()
            // Skips Singers updates until one lists b alone and as host, so the next seek is sent
            // only after the handover.
            while (b.next<Singers>().singers.singleOrNull()?.isHost != true) Unit
            b.send(Seek(2))
            assertTrue(waitFor { "seek 2" in log.calls })
            b.close()
            assertTrue(waitFor { stage.state.value.hostLost })
            // The numbers in the "gone" entries are seat ids. When the last host leaves, "pause"
            // comes before that host's "gone" entry.
            assertEquals(listOf("gone 1", "seek 2", "pause", "gone 2"), log.calls)
            // A newcomer to an empty room becomes host, which clears hostLost.
            assertTrue(Guest(join, "c").next<Welcome>().isHost)
            assertTrue(waitFor { !stage.state.value.hostLost })
        } finally { stage.stop() }
    }

    @Test fun aLocallyControlledStageHandsNoHostRoleOn() {
        // With locallyControlled set, the host role is not handed on, so b stays a plain singer
        // after a leaves.
        val (stage, join) = startStage(engine = StageEngineImpl(locallyControlled = true))
        try {
            val a = Guest(join, "a"); a.next<Welcome>()
            val b = Guest(join, "b"); b.next<Welcome>()
            a.close()
            assertTrue(waitFor { stage.state.value.singers.map { it.name to it.isHost } == listOf("b" to false) })
        } finally { stage.stop() }
    }

    /**
     * Each load sends a song whose single lyric line is 1 shl 20 characters. A guest that never
     * reads backs up its socket and then its outbox until the stage drops it. The loop stops early
     * once the seat is free and gives up after 200 loads.
     */
    @Test fun aGuestThatReadsNoSongIsDroppedAndFreesItsSeat() {
        val (stage, join) = startStage()
        try {
            Guest(join, "slow") // never reads: its socket, then its outbox, fill up
            assertTrue(waitFor { stage.state.value.singers.size == 1 })
            val big = StageSong("Song", "Artist", 3_000, LyricsDoc("line", listOf(LyricLine(orig = "а".repeat(1 shl 20)))), "", null)
            for (i in 1..200) { if (stage.state.value.singers.isEmpty()) break; stage.loadSongLocal(big) }
            assertTrue(waitFor { stage.state.value.singers.isEmpty() })
        } finally { stage.stop() }
    }

    /**
     * Seats are numbered 1 to 4 in join order. When d3 leaves, seat 3 is held for it, so d3 gets
     * the same seat back. Once d3 leaves again, the newcomer d5 takes seat 3, and after that d3 is
     * refused.
     */
    @Test fun fourSeatsAreKeptForTheirPhonesUntilANewcomerNeedsOne() {
        val (stage, join) = startStage()
        try {
            assertEquals(Denied.BAD_TOKEN, Guest(join, "x", token = "wrong").next<Denied>().reason)
            val g = (1..4).map { i -> Guest(join, "d$i").also { assertEquals(i, it.next<Welcome>().singerId) } }
            assertEquals(Denied.ROOM_FULL, Guest(join, "d5").next<Denied>().reason)
            g[2].close()
            assertTrue(waitFor { stage.state.value.singers.size == 3 })
            val back = Guest(join, "d3"); assertEquals(3, back.next<Welcome>().singerId)
            back.close()
            assertTrue(waitFor { stage.state.value.singers.size == 3 })
            assertEquals(3, Guest(join, "d5").next<Welcome>().singerId)
            assertEquals(Denied.ROOM_FULL, Guest(join, "d3").next<Denied>().reason)
        } finally { stage.stop() }
    }

    @Test fun scoresComeFromEverySingerOrTheTimeout() {
        // A 2-second timeout lets the second round end without b's report.
        val (stage, join) = startStage(engine = StageEngineImpl(scoresTimeoutMs = 2_000))
        try {
            val a = Guest(join, "a"); a.next<Welcome>()
            val b = Guest(join, "b"); b.next<Welcome>()
            for ((round, bScore) in listOf(1 to 95, 2 to null)) {
                a.send(song()); a.next<SongLoaded>()
                stage.onPlaybackEnded(); a.next<SongEnded>(); b.next<SongEnded>()
                a.send(ScoreReport(70 + round, 0, 0, 0))
                bScore?.let { b.send(ScoreReport(it, 0, 0, 0)) }
                val res = a.next<Scores>().results
                // Round 1: both report, and results are sorted by score, highest first (b 95, then
                // a 71). Round 2: only a reports 72, so after the timeout b is listed last with a
                // null score.
                val want = if (bScore != null) listOf("b" to 95, "a" to 71) else listOf("a" to 72, "b" to null)
                assertEquals(want, res.map { it.name to it.score })
                assertTrue(waitFor { stage.state.value.phase == StagePhase.RESULTS })
            }
            // The round-2 entry for b, the singer who sent no report, carries an empty title.
            assertEquals("", stage.state.value.results[1].title)
        } finally { stage.stop() }
    }
}
