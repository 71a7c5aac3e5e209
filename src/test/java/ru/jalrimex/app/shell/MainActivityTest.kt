/*
 * Robolectric Compose tests of MainActivity on a fixed 411×891 dp screen. Each test resets
 * preferences, launches through launchWithLibrary and closes the activity afterwards. settle
 * advances the Compose clock and the Device clock by the same number of milliseconds, then waits
 * for idle. eventually repeats settle until a condition holds, and tap clicks the first node whose
 * text or content description matches.
 */
package ru.jalrimex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalrimex.app.data.PersonalData
import ru.jalrimex.app.data.PersonalStore
import ru.jalrimex.app.player.PlayerFacadeImpl
import ru.jalrimex.stubs.Device

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() { resetPrefs() }
    @After fun tearDown() = closeActivities()

    private fun settle(ms: Long = 300) { compose.mainClock.advanceTimeBy(ms); Device.advance(ms, 10, 5); compose.waitForIdle() }
    /**
     * Up to 100 rounds of 100 ms virtual time plus 20 ms real sleep before the last check.
     */
    private fun eventually(cond: () -> Boolean): Boolean { repeat(100) { if (cond()) return true; settle(100); Thread.sleep(20) }; return cond() }
    private fun tap(text: String) { compose.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick(); settle() }
    /**
     * Dumps every text node's semantics and serves as the failure message when a screen assertion
     * fails.
     */
    private fun screen() = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().joinToString { it.config.toString() }
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Maps each matching node, in tree order, to the first title found in its semantics string
     * between '[' or a space and ',' or ']'. Titles are placed in the regex unescaped, so they
     * must not contain regex characters.
     */
    private fun order(vararg titles: String) = compose.onAllNodes(titles.map { hasText(it) }.reduce { a, b -> a or b })
        .fetchSemanticsNodes().map { n -> titles.first { t -> Regex("[\\[ ]$t[,\\]]").containsMatchIn(n.config.toString()) } }

    @Test fun libraryListsSortsAndFollowsFolders() {
        launchWithLibrary("Zed - Alpha" to 1.0, "Abba - Beta" to 1.0)
        settle()
        assertTrue(eventually { shown("Alpha") })
        // Sorting starts by title. After the tap the label reads "По исполнителю" and rows sort by
        // artist: Abba (Beta) comes before Zed (Alpha).
        assertEquals(listOf("Alpha", "Beta"), order("Alpha", "Beta"))
        tap("По названию")
        eventually { shown("По исполнителю") }
        assertEquals(listOf("Beta", "Alpha"), order("Alpha", "Beta"))
        // Without the Music folder nothing is kept; the diagnosis says why; "show all" brings it back.
        tap("Настройки"); tap("Удалить"); tap("Назад")
        assertTrue(eventually { shown("Аудиофайлов на устройстве: 2") && shown("Из выбранных папок: 0") })
        // Clicks the screen's only toggleable node.
        tap("Настройки"); compose.onNode(isToggleable()).performClick(); settle(); tap("Назад")
        assertTrue(eventually { shown("Alpha") && shown("Beta") })
    }

    @Test fun settingsAddRemoveUndoSleepAndVersion() {
        val scenario = launchWithLibrary("A - Song" to 1.0)
        settle()
        tap("Настройки")
        assertTrue(shown("Лирой ${BuildConfig.VERSION_NAME}"))
        tap("Добавить")
        scenario.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music/Rock")
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        assertTrue(eventually { shown("Rock") })
        // Relies on the "Удалить" buttons standing in the same order as the folder rows, and
        // clicks the one on Rock's row.
        compose.onAllNodes(hasText("Удалить"))[order("Rock", "Music").indexOf("Rock")].performClick()
        assertTrue(screen(), eventually { shown("Папка убрана: Rock") })
        // The removal is written in the background and moves the undo row up: tap it once it stands
        // still, waiting without moving the clock toward the end of its 6-second window.
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time, up to 10 seconds, for just one remove button to remain; the Compose
        // clock is not moved.
        while (compose.onAllNodes(hasText("Удалить")).fetchSemanticsNodes().size != 1 && System.currentTimeMillis() < end) {
            compose.waitForIdle(); Thread.sleep(20)
        }
        tap("Вернуть")
        assertTrue(screen(), eventually { compose.onAllNodes(hasText("Удалить")).fetchSemanticsNodes().size == 2 && !shown("Папка убрана") })
        tap("Таймер сна")
        // One tap arms the sleep timer for 15 minutes. Disarming it afterwards keeps the shared
        // timer from firing in later tests.
        assertTrue(shown("осталось 15 мин"))
        ru.jalrimex.app.player.SleepTimer.disarm()
    }

    @Test fun favouriteHeartIsSavedToDisk() {
        launchWithLibrary("Heart - Kept" to 1.0)
        settle()
        compose.onNodeWithContentDescription("В избранное").performClick(); settle()
        compose.onNodeWithContentDescription("Убрать из избранного").assertExists()
        // Looks for personal.json under filesDir/personal first. If it is not there, reads
        // PersonalStore's private dir field by reflection.
        val file = File(app.filesDir, "personal/personal.json").takeIf { it.isFile }
            ?: File(PersonalStore::class.java.getDeclaredField("dir").apply { isAccessible = true }.get(PersonalStore) as File, "personal.json")
        val saved = Json { ignoreUnknownKeys = true }.decodeFromString(PersonalData.serializer(), file.readText())
        // The favourites key is the lower-cased "artist|title".
        assertTrue("heart|kept" in saved.favorites)
        compose.onNodeWithContentDescription("Убрать из избранного").performClick(); settle()
    }

    @Test fun joinLinkOpensTheJoinScreenFilledIn() {
        // The link carries host, port, token and a percent-encoded name. The screen shows the name
        // in the invitation and the address as host:port:token.
        val link = "jalrimex://join?v=1&h=127.0.0.1&p=48123&t=tok9&n=%D0%A1%D1%86%D0%B5%D0%BD%D0%B0"
        launchWithLibrary(intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))
        settle()
        assertTrue(shown("Приглашение на вечеринку «Сцена»"))
        assertTrue(shown("127.0.0.1:48123:tok9"))
    }

    @Test fun backShowsTheExitHintThenLeaves() {
        val scenario = launchWithLibrary("A - Song" to 1.0)
        settle()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        assertTrue(shown("ещё раз, чтобы выйти"))
        // After 2.1 seconds the hint is gone and the activity keeps running. Two presses in quick
        // succession finish the activity.
        settle(2100)
        assertTrue(!shown("ещё раз, чтобы выйти") && !activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        activity.onBackPressedDispatcher.onBackPressed(); settle()
        assertTrue(activity.isFinishing)
    }

    /**
     * With a 4-second track, 30% is 1.2 s. So the play count stays unchanged when playback starts
     * and goes up by exactly one later.
     */
    @Test fun aTrackCountsAsPlayedAtThirtyPercent() {
        launchWithLibrary("Count - Me" to 4.0)
        settle()
        val before = PersonalStore.data.value.history["count|me"]?.count ?: 0
        compose.onNodeWithText("Me").performClick()
        assertTrue(eventually { PlayerFacadeImpl.state.value.isPlaying })
        assertEquals(before, PersonalStore.data.value.history["count|me"]?.count ?: 0)
        assertTrue(eventually { (PersonalStore.data.value.history["count|me"]?.count ?: 0) == before + 1 })
    }
}
