/*
 * Robolectric UI tests on a fixed 411x891 dp screen that drive the lyrics features the way a user
 * would. Each test serves a folder of "Artist - Title" files from a StandInServer, launches the
 * app with a matching library, and opens the lyrics screen through the row's button. It then
 * asserts on visible text. Before each test, prefs are reset and LyricsRepo's memory is cleared
 * and re-read from its files.
 */
package ru.jalrimex.app.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalrimex.app.app
import ru.jalrimex.app.launchWithLibrary
import ru.jalrimex.app.resetPrefs
import ru.jalrimex.stubs.StandInServer

/** Jobs 6 and 7 from the library row: lyrics from the stand-in server, own lyrics, .lrc import/export, offset. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LyricsScreensTest {
    /**
     * The empty rule lets each test launch its own activity through launchWithLibrary.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Kept only so tearDown can stop whatever server the test started.
     */
    private var server: StandInServer? = null
    /**
     * A header tag plus two lines timed at 0.5 s and 2 s.
     */
    private val lrc = "[ar:X]\n[00:00.50]Первая строка\n[00:02.00]Вторая строка\n"

    @Before fun setUp() { resetPrefs(); restartLyricsRepo() }
    @After fun tearDown() { server?.stop() }

    @Test fun serverLyricsOpenAsKaraokeTextOrNone() {
        // "Nix - Nothing" has no file, so the server has no lyrics for that row.
        server = standIn(folderWith("Lrc - Timed.lrc" to lrc, "Txt - Plain.txt" to "Просто текст\nещё строка"))
        val s = launchWithLibrary("Lrc - Timed" to 3.0, "Txt - Plain" to 3.0, "Nix - Nothing" to 3.0)
        compose.settle()
        // openLyrics waits until the player reports this title, then taps the "Текст" button whose
        // bounds contain the row's centre line.
        compose.openLyrics("Timed")
        // A timed .lrc must show its lines along with the "по строкам" label.
        assertTrue(compose.waitShown("Вторая строка") && compose.shown("по строкам"))
        assertFalse(compose.shown("Подсветка примерная"))
        // Back goes through the activity's back dispatcher, returning to the library.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back in the library, the row has its badge at once.
        assertTrue(compose.waitShown("По названию") && compose.waitShown("по строкам"))
        compose.openLyrics("Plain")
        // A plain .txt file opens with the "≈ примерно" label instead.
        assertTrue(compose.waitShown("ещё строка") && compose.shown("≈ примерно"))
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.openLyrics("Nothing")
        // With no file on the server, the empty-lyrics text is shown.
        assertTrue(compose.waitShown("Текста песни пока нет"))
    }

    @Test fun offlineScreenThenRetryLoads() {
        // The server is started and pointed at, then stopped, so the first fetch fails.
        val srv = standIn(folderWith("Off - Line.lrc" to lrc)).also { server = it }
        srv.stop()
        launchWithLibrary("Off - Line" to 3.0)
        compose.settle()
        compose.openLyrics("Line")
        assertTrue(compose.waitShown("Не удалось загрузить текст"))
        // The app is pointed at the server again after restarting it, and only then is retry
        // tapped.
        srv.start(); srv.pointApp()
        compose.tap("Повторить")
        assertTrue(compose.waitShown("Вторая строка"))
    }

    @Test fun ownLyricsAndOffsetSurviveARestart() {
        server = standIn(folderWith())
        // use closes the first activity before the simulated restart.
        launchWithLibrary("Own - Words" to 3.0).use {
            compose.settle()
            compose.openLyrics("Words")
            assertTrue(compose.waitShown("Текста песни пока нет"))
            compose.tap("Свой текст")
            // onNode needs exactly one editable field on screen, or it fails.
            compose.onNode(hasSetTextAction()).performTextReplacement("[00:00.50]Моя строка\n[00:02.00]Моя вторая")
            compose.tap("Сохранить")
            assertTrue(compose.shown("Моя вторая"))
            compose.tap("Меню трека")
            // Taps the third node whose text is exactly "+"; the label must then read +0.2 s.
            compose.tap("+", 2)
            assertTrue(compose.shown("текст позже +0.2 с"))
        }
        // A new process reads the lyrics files the first one wrote.
        restartLyricsRepo()
        launchWithLibrary("Own - Words" to 3.0)
        compose.settle()
        compose.openLyrics("Words")
        assertTrue(compose.waitShown("Моя вторая"))
        compose.tap("Меню трека")
        assertTrue(compose.shown("текст позже +0.2 с"))
    }

    @Test fun lrcImportThenExportThroughTheShareSheet() {
        server = standIn(folderWith())
        val s = launchWithLibrary("Imp - Port" to 3.0)
        compose.settle()
        compose.openLyrics("Port")
        assertTrue(compose.waitShown("Текста песни пока нет"))
        // The file's [ti:Port] matches the track; the exported header below still takes its artist
        // "Imp" from the track.
        val f = File(app.cacheDir, "in.lrc").apply { writeText("[ti:Port]\n[00:01.00]Из файла\n[01:02.50]Вторая из файла\n") }
        compose.tap("Меню трека")
        compose.tap("Импорт .lrc из файла")
        // The file picker is answered by handing the pending request a RESULT_OK intent carrying
        // the file's URI.
        s.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        assertTrue(compose.waitShown("Вторая из файла"))
        compose.tap("Меню трека")
        // The menu does not scroll: on this screen its last rows lie below the edge, so the row's click is invoked.
        compose.onNode(hasText("Поделиться .lrc")).performSemanticsAction(SemanticsActions.OnClick)
        s.onActivity { a ->
            val chooser = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            // The shared text is the EXTRA_TEXT of the intent wrapped in the chooser. It must
            // equal buildLrc's output for the imported lines.
            assertEquals(
                "[ar:Imp]\n[ti:Port]\n[tool:Liroy]\n[00:01.00]Из файла\n[01:02.50]Вторая из файла\n",
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT),
            )
        }
    }
}
