/*
 * End-to-end Robolectric test of joining a party as a microphone. A real StageEngineImpl listens
 * on loopback, a StandInServer serves lyrics, and Device supplies a media library, Wi-Fi on
 * loopback and a microphone feed. MainActivity is launched with the stage's join link, and the
 * test takes the phone through an invalid code, the microphone permission, joining, loading a song
 * and a result screen. Stopping the stage must then bring up the lost-connection screen.
 */
package ru.jalrimex.app.party

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalrimex.app.MainActivity
import ru.jalrimex.app.party.mic.PartyClient
import ru.jalrimex.stubs.Device
import ru.jalrimex.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class PartyMicTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Moves the Compose clock and the Device stubs forward by the same time, then waits for idle.
     */
    private fun settle(ms: Long = 200) { compose.mainClock.advanceTimeBy(ms); Device.advance(ms, 10, 5); compose.waitForIdle() }
    private fun shown(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Up to 60 checks with 100 ms settles between them, plus a final check.
     */
    private fun eventually(cond: () -> Boolean): Boolean { repeat(60) { if (cond()) return true; settle(100) }; return cond() }
    private fun tap(t: String) { compose.onAllNodes(hasText(t)).onFirst().performClick(); settle() }
    /**
     * Picks the first editable field whose text contains a colon, which the join link has already
     * filled in.
     */
    private fun typeCode(code: String) = compose.onAllNodes(hasSetTextAction() and hasText(":", substring = true)).onFirst().performTextReplacement(code)

    /** Job 12: a phone follows the stage's link, is asked for the microphone, loads its song with its lyrics, gets a score, retries when the stage goes. */
    @Test fun micJoinsByLinkLoadsASongAndRetriesWhenTheStageGoes() {
        // PartyClient is one per process: let it take this test's application.
        PartyClient::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        // StageLog records what the stage asks its player to do.
        val log = StageLog()
        val (stage, join) = startStage(log)
        // The lyrics file is named after the library track, so the stage can find lyrics for the
        // song.
        val lyrics = StandInServer(File(app.cacheDir, "lyrics").apply { mkdirs(); File(this, "Artist - Song.lrc").writeText("[00:01.00]Со сцены") }, null)
        lyrics.start(); lyrics.pointApp()
        // A single 4000-byte file makes the library hold exactly one track.
        Device.mediaLibrary(File(app.cacheDir, "lib").apply { mkdirs(); File(this, "Artist - Song.wav").writeBytes(ByteArray(4000)) })
        Device.wifiLoopback(app)
        // A feed of 480 samples alternating between +8000 and -8000.
        Device.microphone(ShortArray(480) { if (it % 2 == 0) 8000 else -8000 })
        // Granting media access up front keeps the library from prompting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // The VIEW intent carries the stage's join URI, as if the phone had followed the link.
        val scenario = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(stage.state.value.joinUri)).setClass(app, MainActivity::class.java))
        try {
            settle()
            typeCode("${join.host}:${join.port}")
            tap("Подключиться")
            // A code without its token is rejected, and no permission is requested before a code
            // parses.
            assertTrue(shown("Код не распознан"))
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
            typeCode("${join.host}:${join.port}:${join.token}")
            tap("Подключиться")
            scenario.onActivity { a ->
                val req = shadowOf(a).lastRequestedPermission
                // A valid code requests RECORD_AUDIO and nothing else. The test grants it and
                // delivers the result by hand.
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), req.requestedPermissions.toList())
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            assertTrue(eventually { shown("В комнате · ты хост") })
            tap("Загрузить песню"); tap("Song")
            assertTrue(eventually { log.calls.isNotEmpty() })
            // The stage fetches the song from this phone's track server.
            assertEquals("load http://127.0.0.1:48124/track/1", log.calls.first())
            // The stage's URL returns the whole 4000-byte file.
            assertEquals(4000, URL(log.calls.first().removePrefix("load ")).readBytes().size)
            // Its lyrics come from the lyrics server, though this phone never opened them.
            assertEquals(listOf("Со сцены"), stage.state.value.song?.doc?.lines?.map { it.orig })
            // Reporting position 0 while playing, then the end of playback, makes the phone show
            // results.
            stage.onPlayerPosition(0, true); stage.onPlaybackEnded()
            assertTrue(eventually { shown("Результаты") })
            stage.stop()
            // When the stage stops, the phone must show the lost-connection screen.
            assertTrue(eventually { shown("Связь со сценой потеряна") })
        } finally { scenario.close(); stage.stop(); lyrics.stop() }
    }
}
