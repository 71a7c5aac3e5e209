package ru.jalrimex.app.solo

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.party.mic.EnergyScorer
import ru.jalrimex.app.party.proto.ScoreMode
import ru.jalrimex.app.party.proto.ScoreReport

/** The scorer SoloKaraoke sings against: its three modes. Song time = wall time here (played from 0 at wall 0). */
class EnergyScorerTest {
    /**
     * Play starts at song time 0 and wall time 0, so the song and wall clocks match.
     */
    private fun scorer(doc: LyricsDoc?, durationMs: Long) = EnergyScorer().apply { reset(doc, durationMs); onPlayState(0, true, 0) }
    /**
     * A voiced frame every 10 ms covers the range without gaps.
     */
    private fun EnergyScorer.voice(from: Long, until: Long) { for (t in from until until step 10) onFrame(t, true) }

    @Test fun timeModeScoresTheVoicedShareOfTheWholeSong() {
        // No timed lines: one window over the song. Half of it voiced: 45 + 55 * 0.5^0.7 ≈ 79.
        val half = scorer(null, 10_000).apply { voice(0, 5000); onFrame(6000, false) }
        assertEquals(ScoreReport(79, 50, 1, 0, ScoreMode.TIME), half.finish())
        // 3% voiced is no participation: no floor. Frames while the player is paused do not count.
        val little = scorer(null, 10_000).apply { voice(0, 300); onPlayState(300, false, 300); voice(300, 3000) }
        // Voicing 300 of 10 000 ms is 3%, which is reported bare with no floor of 45.
        assertEquals(ScoreReport(3, 3, 0, 0, ScoreMode.TIME), little.finish())
    }

    @Test fun energyModeCreditsLineWindowsTheStreakAndPenalisesSingingInPauses() {
        // Windows [600,4000) [3600,10400) [11600,18400) (400 ms pad, at most until the next line);
        // the 1.6 s after the last window is a pause.
        val doc = LyricsDoc("karaoke", listOf(LyricLine(1000, "раз"), LyricLine(4000, "два"), LyricLine(12_000, "три")))
        val s = scorer(doc, 20_000).apply { voice(600, 2400); voice(18_400, 19_400) }
        // First window half voiced (full credit), the others silent: line 1/3, streak 1,
        // raw 1/3*0.8 + 0.2/3 = 1/3, the broken pause takes a quarter: 0.25 → 45 + 55 * 0.25^0.7 ≈ 66.
        assertEquals(ScoreReport(66, 33, 1, 100, ScoreMode.ENERGY), s.finish())
    }

    @Test fun pitchModeJudgesNotesOctaveFreeAfterTheTransposeAndNeedsThreeSeconds() {
        // The pitch track places note 60 every 100 ms across 6 s.
        val doc = LyricsDoc("karaoke", listOf(LyricLine(0, "ааа")), pitch = (0..60).map { listOf(it * 100.0, 60.0) })
        // A transpose of 2 raises every target note to 62.
        val s = scorer(doc, 10_000).apply { setTranspose(2) }
        // 62 an octave up is right (full credit), 63 is one semitone off (half): accuracy 0.75.
        for (t in 0L until 6000L step 40) s.onPitch(t, if (t < 3000) 74f else 63f, 40)
        // No voicing frames: 0.75 * 0.75 → 45 + 55 * 0.5625^0.7 ≈ 82.
        assertEquals(ScoreReport(82, 75, 0, 0, ScoreMode.PITCH), s.finish())
        // Two seconds of pitch falls short of three, so the timed line makes it an ENERGY score.
        val short = scorer(doc, 10_000)
        for (t in 0L until 2000L step 40) short.onPitch(t, 60f, 40)
        assertEquals(ScoreMode.ENERGY, short.finish().mode)
    }
}
