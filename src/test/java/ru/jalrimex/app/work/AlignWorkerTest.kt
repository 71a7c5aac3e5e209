/*
 * Checks aligning two ways. Through the UI, the app talks to a local NanoHTTPD server that wraps
 * StandInServer or replaces it. Directly, AlignWorker runs through TestListenableWorkerBuilder
 * against scripted status answers, and the end state is read from LyricsRepo. serve starts a
 * server on a free loopback port, records it for tearDown and points JalrimexApi.baseUrl at it, so
 * the latest call to serve decides where the app goes. setUp resets preferences, restarts
 * LyricsRepo and installs the test WorkManager before each test.
 */
package ru.jalrimex.app.work

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalrimex.app.app
import ru.jalrimex.app.data.AlignStage
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.LyricsState
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.data.folderWith
import ru.jalrimex.app.data.openLyrics
import ru.jalrimex.app.data.restartLyricsRepo
import ru.jalrimex.app.data.settle
import ru.jalrimex.app.data.shown
import ru.jalrimex.app.data.standIn
import ru.jalrimex.app.data.tap
import ru.jalrimex.app.data.waitShown
import ru.jalrimex.app.launchWithLibrary
import ru.jalrimex.app.net.JalrimexApi
import ru.jalrimex.app.resetPrefs
import ru.jalrimex.stubs.StandInServer

/** Job 8: "Сделать караоке" through WorkManager, AlignWorker and the stand-in; the worker's poll end states. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AlignWorkerTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Every server started here; tearDown stops them all.
     */
    private val servers = mutableListOf<NanoHTTPD>()

    @Before fun setUp() { resetPrefs(); restartLyricsRepo(); WorkManagerTestInitHelper.initializeTestWorkManager(app) }
    @After fun tearDown() { servers.forEach { it.stop() } }

    /**
     * Port 0 lets the system pick a free port, which is read back as listeningPort.
     */
    private fun serve(answer: (NanoHTTPD.IHTTPSession) -> NanoHTTPD.Response) =
        object : NanoHTTPD("127.0.0.1", 0) { override fun serve(s: IHTTPSession) = answer(s) }
            .also { it.start(); servers += it; JalrimexApi.baseUrl = "http://127.0.0.1:${it.listeningPort}" }

    @Test fun makeKaraokeUploadsThenProcessesThenShowsKaraoke() {
        // The stand-in answers behind a gate that holds the upload until the upload screen was seen.
        val stand = StandInServer(folderWith("Al - Ign.txt" to "раз два три\nчетыре пять"), null)
        val gate = CountDownLatch(1)
        // Only /align waits for the latch, for up to 10 s; every other path goes straight to
        // StandInServer.
        serve { s -> if (s.uri == "/align") gate.await(10, TimeUnit.SECONDS); stand.serve(s) }
        launchWithLibrary("Al - Ign" to 4.0)
        compose.settle()
        compose.openLyrics("Ign")
        assertTrue(compose.waitShown("≈ примерно"))
        compose.tap("Собрать точное караоке")
        assertTrue(compose.waitShown("Отправляем трек на сервер"))
        // Released only after the upload text was seen, which proves that text shows while the
        // upload is pending.
        gate.countDown()
        assertTrue(compose.waitShown("Собираем караоке по звукам"))
        // 15 s are allowed for the job to finish and for the word-timed text to replace the
        // progress screen.
        assertTrue(compose.waitShown("четыре пять", 15000) && compose.shown("по звукам") && !compose.shown("Собираем"))
    }

    @Test fun standInErrorShowsTheErrorScreenWithRetry() {
        // folderWith() with no files, so the server has no text for any song.
        servers += standIn(folderWith())
        launchWithLibrary("No - Words" to 2.0)
        compose.settle()
        compose.openLyrics("Words")
        assertTrue(compose.waitShown("Текста песни пока нет"))
        compose.tap("Сделать караоке")
        assertTrue(compose.waitShown("На сервере нет текста этой песни", 15000) && compose.shown("Попробовать снова"))
    }

    /** Runs the worker against a server answering the status polls with [answers] (the last repeats). */
    private fun pollEndState(vararg answers: String, foreground: Boolean = true): Pair<LyricsState, Int> {
        val polls = AtomicInteger()
        // polls counts status calls, and call n gets answers[n] clamped to the last; two answers
        // give running, done, done and so on. The upload body is read in full by its
        // Content-Length, since NanoHTTPD gives header names in lower case.
        serve { s ->
            val body = when (s.uri) {
                "/align" -> { s.inputStream.readNBytes(s.headers["content-length"]!!.toInt()); """{"job_id":"j1"}""" }
                "/align/status" -> answers[minOf(polls.getAndIncrement(), answers.size - 1)]
                else -> """{"level":"karaoke","lines":[{"t":0,"orig":"выровнено","words":[[0,900,0,9]]}]}"""
            }
            // Any other path returns a one-line karaoke document, the one fetched after "done".
            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", body)
        }
        // 256 bytes as the audio file; only its path goes into the worker's input.
        val audio = File(app.cacheDir, "a.wav").apply { writeBytes(ByteArray(256)) }
        val worker = TestListenableWorkerBuilder<AlignWorker>(app).setInputData(
            workDataOf(
                AlignWorker.KEY_ARTIST to "Poll", AlignWorker.KEY_TITLE to "Song",
                AlignWorker.KEY_DURATION_SEC to 3L, AlignWorker.KEY_PATH to audio.path,
            )
        ).apply {
            // An updater that always fails, so the worker's attempts to go to the foreground fail.
            if (!foreground) setForegroundUpdater { _, _, _ -> Futures.immediateFailedFuture(IllegalStateException("no foreground")) }
        }.build()
        // doWork must return success for every end state, errors included.
        runTest { assertEquals(ListenableWorker.Result.success(), worker.doWork()) }
        // The same artist, title and duration (3 s = 3000 ms) as the worker's input, so stateFor
        // finds the state the worker left.
        val state = runBlocking { LyricsRepo.stateFor(Track(0, "Song", "Poll", 3000, "", 0)).first() }
        return state to polls.get()
    }

    @Test fun doneFetchesTheAlignedDocument() {
        val (state, polls) = pollEndState("""{"status":"running"}""", """{"status":"done"}""")
        assertEquals("выровнено", (state as LyricsState.Ready).doc.lines.single().orig)
        // One "running" answer, then "done": two polls.
        assertEquals(2, polls)
    }

    @Test fun serverErrorShowsItsMessage() {
        val (state, _) = pollEndState("""{"status":"error","error":"bad_audio"}""")
        assertEquals(LyricsState.Aligning(AlignStage.ERROR, "Сервер не смог прочитать аудиофайл"), state)
        // Own text saved after the failure ends it and shows at once.
        val track = Track(0, "Song", "Poll", 3000, "", 0)
        // Saving returns true and replaces the error state with the saved line.
        assertTrue(LyricsRepo.saveManualLyrics(track, "[00:01.00]свой"))
        assertEquals("свой", (runBlocking { LyricsRepo.stateFor(track).first() } as LyricsState.Ready).doc.lines.single().orig)
    }

    @Test fun lostJobIsAnError() {
        val (state, _) = pollEndState("""{"status":"job_not_found"}""")
        assertEquals(LyricsState.Aligning(AlignStage.ERROR, "Сервер потерял задание — попробуйте ещё раз"), state)
    }

    @Test fun pollLimitWithoutForegroundEndsInAFetchNotInProcessing() {
        val (state, polls) = pollEndState("""{"status":"running"}""", foreground = false)
        assertTrue(state is LyricsState.Ready)
        // With foreground failing, the worker stops after 96 status calls and fetches the document
        // anyway.
        assertEquals(96, polls)
    }
}
