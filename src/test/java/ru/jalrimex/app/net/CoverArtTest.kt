/*
 * Tests CoverArt.url against a StandInServer whose covers folder lists "<artist> - <title>.png"
 * files. It covers the choice among several results, the in-memory and prefs caching of found and
 * not-found answers, and the rule that failed requests are not cached. A final test checks
 * rememberCover on screen. Covers are written after the server starts, and later lookups still
 * find them.
 */
package ru.jalrimex.app.net

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalrimex.app.app
import ru.jalrimex.app.data.folderWith
import ru.jalrimex.app.data.settle
import ru.jalrimex.app.data.standIn
import ru.jalrimex.app.launchWithLibrary
import ru.jalrimex.app.ui.karaoke.CoverModel
import ru.jalrimex.app.ui.karaoke.rememberCover
import ru.jalrimex.stubs.StandInServer

/** Job 10: the web cover lookup against the stand-in's catalogue; CoverArt's matching and caching. */
@RunWith(RobolectricTestRunner::class)
class CoverArtTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so each test gets its own empty folder.
     */
    private val covers = folderWith()
    private lateinit var server: StandInServer

    @Before fun setUp() { server = standIn(folderWith(), covers) }
    @After fun tearDown() = server.stop()

    /**
     * Only the file name matters to these tests; the eight zero bytes are arbitrary.
     */
    private fun cover(name: String) = File(covers, "$name.png").writeBytes(ByteArray(8))
    /**
     * URLEncoder turns spaces into "+", and these are swapped for "%20". For example, "Kept -
     * Found.png" becomes "Kept%20-%20Found.png".
     */
    private fun art(name: String) = "${server.baseUrl}/art/" + URLEncoder.encode("$name.png", "UTF-8").replace("+", "%20")
    /**
     * CoverArt.url is a suspend function, so the tests block on it.
     */
    private fun url(artist: String, title: String) = runBlocking { CoverArt.url(app, artist, title) }

    @Test fun aTrackWithoutEmbeddedPictureGetsTheStandInArtwork() {
        cover("Cover Band - Red Song")
        val s = launchWithLibrary("Cover Band - Red Song" to 1.0)
        var model: CoverModel? = null
        // setContent replaces the library screen with a bare composition that only remembers the
        // cover model.
        s.onActivity { it.setContent { model = rememberCover("content://media/external/audio/media/1", "Cover Band", "Red Song") } }
        // Up to 50 settles of 100 ms, stopping early once the remote URL arrives.
        repeat(50) { if (model?.remoteUrl == null) compose.settle(100) }
        // The media URI yields no embedded picture, so the remote lookup supplies the cover.
        assertNull(model?.embedded)
        assertEquals(art("Cover Band - Red Song"), model?.remoteUrl)
    }

    @Test fun aMatchingResultWinsOverTheFirstElseTheFirstArtworkServes() {
        cover("Abba - Beatles Hey Jude Medley")
        cover("Beatles - Hey Jude")
        // Both files mention Beatles and Hey Jude, but the exact artist and title match wins.
        assertEquals(art("Beatles - Hey Jude"), url("Beatles", "Hey Jude"))
        cover("Abba - Zorro Tango")
        // No result's artist and title equal "Tango" and "Zorro", so the first artwork returned is
        // used.
        assertEquals(art("Abba - Zorro Tango"), url("Tango", "Zorro"))
    }

    @Test fun foundAndNoneAreCachedInMemoryAndPrefs() {
        cover("Kept - Found")
        val found = art("Kept - Found")
        assertEquals(found, url("Kept", "Found"))
        // "Gone - Missing" has no file yet, so this answer is "none", and that answer is cached.
        assertNull(url("Gone", "Missing"))
        cover("Gone - Missing")
        server.stop()
        // With the server down, the found URL still comes from the memory tier.
        assertEquals(found, url("Kept", "Found"))
        // As in a new process: the memory tier is empty, the prefs tier answers.
        (CoverArt::class.java.getDeclaredField("mem").apply { isAccessible = true }.get(CoverArt) as MutableMap<*, *>).clear()
        // Emptying mem forces the prefs tier. The stray spaces and upper case must still hit the
        // same cache entry.
        assertEquals(found, url(" kept", "FOUND "))
        server.start(); server.pointApp()
        // The cover now exists on a running server, yet the cached "none" is still returned.
        assertNull(url("Gone", "Missing"))
    }

    @Test fun transientFailuresAreNotCached() {
        cover("Late - Comer")
        server.stop()
        // With the server down, null is returned but not cached.
        assertNull(url("Late", "Comer"))
        server.start()
        // A search path the server does not serve makes a failing request, which is also not
        // cached.
        CoverArt.searchUrl = "${server.baseUrl}/no-such-path"
        assertNull(url("Late", "Comer"))
        server.pointApp()
        // Once pointApp restores the search address, the lookup succeeds. This proves neither
        // failure was cached.
        assertEquals(art("Late - Comer"), url("Late", "Comer"))
    }
}
