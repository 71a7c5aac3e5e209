package ru.jalrimex.app.data

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalrimex.app.app
import ru.jalrimex.app.player.PlayerFacadeImpl
import ru.jalrimex.stubs.Device
import ru.jalrimex.stubs.StandInServer

/** Test kit for the lyrics tests: files for the stand-in server, LyricsRepo as after a start, screen steps. */

/** A fresh folder under the app's cache holding [files] (name to text). */
fun folderWith(vararg files: Pair<String, String>): File =
    File(app.cacheDir, "f${System.nanoTime()}").apply { mkdirs(); files.forEach { File(this, it.first).writeText(it.second) } }

/** The stand-in server on loopback over [lyrics] (and [covers]), the app pointed at it. */
fun standIn(lyrics: File, covers: File? = null) = StandInServer(lyrics, covers).apply { start(); pointApp() }

/** LyricsRepo as a new process finds it: memory dropped, then init reads this app's files again. */
@Suppress("UNCHECKED_CAST")
fun restartLyricsRepo() {
    // Private fields are reached by name, so renaming one in LyricsRepo breaks this only when the
    // test runs.
    fun f(n: String) = LyricsRepo::class.java.getDeclaredField(n).apply { isAccessible = true }
    listOf("docs", "manual", "langs", "known").forEach { (f(it).get(LyricsRepo) as MutableMap<*, *>).clear() }
    (f("fetching").get(LyricsRepo) as MutableSet<*>).clear()
    // The flows are emptied in place rather than replaced, so existing collectors stay subscribed.
    listOf("_offsets", "states", "aligning").forEach { (f(it).get(LyricsRepo) as MutableStateFlow<Map<String, Any>>).value = emptyMap() }
    // dir goes back to null so init starts from the same state as a new process.
    f("dir").set(LyricsRepo, null)
    LyricsRepo.init(app)
}

/**
 * Moves Compose's test clock and Device's clock by the same ms, then waits for idle.
 */
fun ComposeTestRule.settle(ms: Long = 300) { mainClock.advanceTimeBy(ms); Device.advance(ms, 10, 5); waitForIdle() }

fun ComposeTestRule.shown(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** Moves the clock until [text] shows; false after [ms] of real time. */
fun ComposeTestRule.waitShown(text: String, ms: Long = 8000): Boolean {
    // The deadline is wall time, while each step advances virtual time by 100 ms.
    val end = System.currentTimeMillis() + ms
    while (!shown(text) && System.currentTimeMillis() < end) settle(100)
    return shown(text)
}

/** Taps the [index]-th node showing [text] (exactly, else as a part). */
fun ComposeTestRule.tap(text: String, index: Int = 0) {
    // Exact text or content description wins; a substring match is tried only when no exact node
    // exists.
    val exact = onAllNodes(hasText(text) or hasContentDescription(text))
    (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else onAllNodes(hasText(text, substring = true)))[index].performClick()
    settle()
}

/** As a user: plays the library row [title], then opens its lyrics screen. */
fun ComposeTestRule.openLyrics(title: String) {
    onAllNodes(hasText(title)).onFirst().performClick(); settle()
    var n = 0
    // Waits up to 100 steps of 100 ms for the player to report this track.
    while (PlayerFacadeImpl.state.value.track?.title != title && n++ < 100) settle(100)
    val row = onAllNodes(hasText(title)).fetchSemanticsNodes().first().boundsInRoot.center.y
    val buttons = onAllNodes(hasContentDescription("Текст"))
    // Every row has a "Текст" button, so the one whose bounds span the row's centre is picked.
    // With no such button i is −1 and the lookup throws.
    val i = buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top < row && row < it.boundsInRoot.bottom }
    buttons[i].performClick(); settle()
}
