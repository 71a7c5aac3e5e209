/*
 * Checks the pure text rules without Android: parseLyricsText's choice of level and line order,
 * buildLrc's output, and canExportLrc's gate.
 */
package ru.jalrimex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The first commit's text rules: pasted lyrics → document, document → .lrc. */
class LyricsRulesTest {

    @Test fun timedTextBecomesKaraokeSortedWithCopiesPerTimecode() {
        // The metadata tag, the bracketed section header, the blank line and the timecode-only
        // line are dropped. "Twice" is trimmed and kept once per timecode. "[01:02:50]" counts as
        // 62500 ms, so a colon before the hundredths is accepted. The unclosed "half [bracket"
        // stays as text.
        val doc = parseLyricsText(
            "[ar:Someone]\n[Chorus]\nIntro words\n [00:05.00][01:02:50]Twice \n\n[00:01]First\n[00:03.00]\nhalf [bracket\n"
        )
        assertEquals("karaoke", doc.level)
        // Timed lines come first, sorted by time, and untimed lines follow in their input order.
        assertEquals(
            listOf(
                LyricLine(1000, "First"), LyricLine(5000, "Twice"), LyricLine(62500, "Twice"),
                LyricLine(null, "Intro words"), LyricLine(null, "half [bracket"),
            ),
            doc.lines,
        )
    }

    @Test fun untimedTextKeepsItsOrderAndNothingLeftIsNone() {
        val doc = parseLyricsText("b line\n[Verse 1]\na line")
        assertEquals("text", doc.level)
        assertEquals(listOf("b line", "a line"), doc.lines.map { it.orig })
        assertTrue(doc.lines.all { it.t == null })
        // Tags, whitespace and an empty timed line leave nothing, so the level is "none".
        assertEquals("none", parseLyricsText("  \n[ti:Only tags]\n[00:01.00]\n").level)
    }

    @Test fun lrcExportWritesHeaderAndOnlyNonNegativeTimedLines() {
        // From the expected header, the second field is the title and the third the artist.
        val track = Track(1, "Song", "Band", 0, "", 0)
        val doc = LyricsDoc(
            "karaoke",
            lines = listOf(
                LyricLine(62530, "a"), LyricLine(null, "untimed"), LyricLine(-100, "early"), LyricLine(6_000_000, "long"),
            ),
        )
        // Output is the artist, title and tool header, then timed lines only. 62530 ms becomes
        // [01:02.53] in hundredths; 6_000_000 ms becomes [100:00.00], because minutes are not
        // wrapped at 60. The null and negative times are left out.
        assertEquals("[ar:Band]\n[ti:Song]\n[tool:Liroy]\n[01:02.53]a\n[100:00.00]long\n", buildLrc(track, doc))
        assertTrue(canExportLrc(doc))
        assertFalse(canExportLrc(null))
        // A document without timed lines cannot be exported.
        assertFalse(canExportLrc(LyricsDoc("text", lines = listOf(LyricLine(orig = "x")))))
    }
}
