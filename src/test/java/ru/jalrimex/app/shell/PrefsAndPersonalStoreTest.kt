/*
 * Tests the Prefs folder set, kept in a DataStore, and the PersonalStore singleton: favourites
 * keyed by song, play history ordering, and best scores with a day streak. PersonalStore is shared
 * by all tests here, so each test uses titles of its own.
 */
package ru.jalrimex.app.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalrimex.app.app
import ru.jalrimex.app.resetPrefs

@RunWith(RobolectricTestRunner::class)
class PrefsAndPersonalStoreTest {
    /**
     * The id comes from the title's hash, and artist defaults to "Band".
     */
    private fun track(title: String, artist: String = "Band") = Track(title.hashCode().toLong(), title, artist, 1000, "", 0)

    @Test fun folderSetStartsAtMusicIgnoresTrailingSlashesAndCanBeEmptied() = runBlocking {
        resetPrefs()
        val prefs = Prefs(app)
        val music = Prefs.defaultMusicDir()
        // "/x/y/" and "/x/y" count as one folder, and removals ignore a trailing slash as well.
        // Removing the last folder leaves an empty set rather than the default Music folder.
        assertEquals(setOf(music), prefs.folders.first())
        prefs.addFolder("/x/y/")
        prefs.addFolder("/x/y")
        assertEquals(setOf(music, "/x/y"), prefs.folders.first())
        prefs.removeFolder("/x/y/")
        prefs.removeFolder("$music/")
        assertEquals(emptySet<String>(), prefs.folders.first())
    }

    @Test fun favouritesFollowTheSongKey() {
        PersonalStore.init(app)
        val t = track("Fav Song")
        PersonalStore.toggleFavorite(t)
        // The favourite key ignores the id, letter case and spaces around the title and artist.
        assertTrue(PersonalStore.isFavorite(t.copy(id = 99, title = " fav song ", artist = "BAND")))
        PersonalStore.toggleFavorite(t)
        assertFalse(PersonalStore.isFavorite(t))
    }

    @Test fun recentAndOftenOrderPlays() {
        PersonalStore.init(app)
        val (a, b, c) = listOf(track("Ra"), track("Rb"), track("Rc"))
        PersonalStore.notePlayed(a, 1_000); PersonalStore.notePlayed(a, 2_000)
        PersonalStore.notePlayed(b, 5_000); PersonalStore.notePlayed(b, 3_000)
        PersonalStore.notePlayed(c, 9_000)
        val all = listOf(a, b, c)
        // Recent order goes by each track's latest play, not its last call: b's 5000 beats its
        // later-noted 3000. That gives c (9000), b (5000), a (2000).
        assertEquals(listOf(c, b, a), PersonalStore.recent(all))
        // Two plays each: the tie goes to the latest play; one play is not "often".
        assertEquals(listOf(b, a), PersonalStore.often(all))
    }

    @Test fun recordKeepsTheBestAndStreakCountsDays() {
        PersonalStore.init(app)
        val t = track("Sung")
        // A second score on the same epoch day keeps the streak at 1. The next day makes it 2, and
        // skipping a day resets it to 1.
        PersonalStore.noteScore(t, 70, "pitch", 1, epochDay = 50_000)
        assertEquals(1, PersonalStore.data.value.streak)
        PersonalStore.noteScore(t, 60, "energy", 2, epochDay = 50_000)
        assertEquals(1, PersonalStore.data.value.streak)
        PersonalStore.noteScore(t, 80, "energy", 3, epochDay = 50_001)
        assertEquals(2, PersonalStore.data.value.streak)
        // The record keeps the best score's mode and date, while plays counts every score noted. A
        // later 10 leaves the best and its mode unchanged.
        assertEquals(SingRecord(best = 80, mode = "energy", dateMs = 3, plays = 3), PersonalStore.recordFor(t))
        PersonalStore.noteScore(t, 10, "time", 4, epochDay = 50_003)
        assertEquals(1, PersonalStore.data.value.streak)
        assertEquals("energy", PersonalStore.recordFor(t)?.mode)
    }
}
