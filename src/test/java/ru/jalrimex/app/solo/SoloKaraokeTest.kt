package ru.jalrimex.app.solo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.solo.SoloKaraoke.SoloScoreMode
import ru.jalrimex.app.solo.SoloKaraoke.SoloState
import ru.jalrimex.stubs.Device

/** SoloKaraoke's states with a silent microphone (so nothing is sung and the score is 0). */
@RunWith(RobolectricTestRunner::class)
class SoloKaraokeTest {
    /**
     * SoloKaraoke is one object, so each test cancels it afterwards.
     */
    private val s = SoloKaraoke
    private val doc = LyricsDoc("karaoke", listOf(LyricLine(1000, "раз"), LyricLine(4000, "два")))

    /**
     * A null microphone feeds silence, so every level is 0.
     */
    @Before fun silence() { Device.microphone(null) }
    @After fun off() { s.cancel() }

    @Test fun aTakeSingsPausesWithThePlayerAndEndsInAResult() {
        s.start(doc, 10_000, "Песня")
        assertTrue(s.isSinging())
        // Dismissing a result while singing leaves the take unchanged.
        s.dismissResult()
        assertEquals(SoloState.Singing(), s.state.value)
        s.onPlayState(2000, false)
        // A pause from the player pauses the take at the reported level.
        assertEquals(SoloState.Singing(0f, paused = true), s.state.value)
        s.onPlayState(2500, true)
        assertEquals(SoloState.Singing(0f, paused = false), s.state.value)
        s.finish()
        // Timed lines make an ENERGY score, shown as "words"; 0 points is the lowest title.
        assertEquals(SoloState.Result(0, "Разогрев", 0, "Песня", SoloScoreMode.WORDS, 0), s.state.value)
        assertFalse(s.isSinging())
        s.dismissResult()
        assertEquals(SoloState.Off, s.state.value)
    }

    @Test fun aSecondStartIsIgnoredAndCancelClearsATakeOrAResult() {
        s.start(null, 5000, "Первая")
        // The take that is already running keeps its song and scorer.
        s.start(doc, 5000, "Вторая")
        s.finish()
        // The running take kept its song and scorer: no lines, so a TIME score.
        assertEquals(SoloState.Result(0, "Разогрев", 0, "Первая", SoloScoreMode.TIME, 0), s.state.value)
        s.cancel()
        assertEquals(SoloState.Off, s.state.value)
        s.start(doc, 5000, "Третья")
        // Cancelling during a take ends it with Off, and no result is shown.
        s.cancel()
        assertEquals(SoloState.Off, s.state.value)
        assertFalse(s.isSinging())
    }
}
