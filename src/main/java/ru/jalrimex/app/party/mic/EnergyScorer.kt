/*
 * Scores a singing session against a lyrics document by adding up voiced time inside each timed
 * line window and inside long gaps between windows, and can also judge pitch against a reference
 * note track. reset builds the spans and the note reference and clears the counters. onPlayState
 * anchors the song position to a wall-clock time, and onFrame and onPitch use that anchor to turn
 * their timestamps into song positions before adding credit. finish picks pitch, time or energy
 * mode and builds the report. Every public method is synchronized, so callbacks from different
 * threads share this state safely.
 */
package ru.jalrimex.app.party.mic

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.party.proto.PartyConst
import ru.jalrimex.app.party.proto.ScoreMode
import ru.jalrimex.app.party.proto.ScoreReport

class EnergyScorer {

    /**
     * Length is at least 1 ms, so the per-window division in finish never divides by zero.
     */
    private data class Span(val startMs: Long, val endMs: Long) { val lenMs: Long get() = (endMs - startMs).coerceAtLeast(1) }

    companion object {
        private const val PAD_MS = 400L
        private const val MAX_LINE_MS = 6000L
        private const val WORD_TAIL_MS = 800L
        private const val PAUSE_MIN_MS = 1500L
        private const val CURVE = 0.7
        private const val FLOOR = 45
        private const val TARGET_SHARE = 0.5
        private const val PENALTY_SHARE = 0.3
        private const val PENALTY_WEIGHT = 0.25
        private const val PITCH_TOL_SEMITONES = 2f
        private const val MIN_PITCH_JUDGED_MS = 3000L
        private const val PITCH_NEAR_MS = 250L
    }

    private var windows: List<Span> = emptyList()
    private var pauses: List<Span> = emptyList()
    private var voicedInWindow = LongArray(0)
    private var voicedInPause = LongArray(0)
    private var durationMs = 0L
    /**
     * True when the document has no timed lines; the song is then one window from 0 to durationMs.
     */
    private var degraded = true

    private var transposeSemis = 0
    private var pitchTimes = LongArray(0)
    private var pitchNotes = FloatArray(0)
    private val hasPitch get() = pitchTimes.isNotEmpty()
    private var pitchScore = 0.0
    private var pitchJudgedMs = 0L

    private var basePosMs = 0L
    private var baseWallMs = 0L
    private var playing = false
    private var gotPlayState = false
    private var finished = false

    @Synchronized
    fun setTranspose(semis: Int) { transposeSemis = semis }

    @Synchronized
    fun reset(doc: LyricsDoc?, durationMs: Long) {
        this.durationMs = durationMs.coerceAtLeast(1)
        finished = false
        gotPlayState = false
        playing = false
        basePosMs = 0
        baseWallMs = 0
        pitchScore = 0.0
        pitchJudgedMs = 0L
        buildSpans(doc)
        buildPitchRef(doc)
        voicedInWindow = LongArray(windows.size)
        voicedInPause = LongArray(pauses.size)
    }

    private fun buildPitchRef(doc: LyricsDoc?) {
        val p = doc?.pitch?.filter { it.size >= 2 }?.sortedBy { it[0] }
        if (p.isNullOrEmpty()) {
            pitchTimes = LongArray(0); pitchNotes = FloatArray(0); return
        }
        pitchTimes = LongArray(p.size) { p[it][0].toLong() }
        pitchNotes = FloatArray(p.size) { p[it][1].toFloat() }
    }

    @Synchronized
    fun onPitch(tsWallMs: Long, midi: Float?, stepMs: Long) {
        if (finished || !gotPlayState || !playing || !hasPitch) return
        // The position is the anchor plus elapsed wall time; for example base 10000, baseWall
        // 500000 and ts 500250 give 10250.
        val posMs = basePosMs + (tsWallMs - baseWallMs)
        if (posMs < 0 || posMs > durationMs) return
        val ref = refNoteAt(posMs) ?: return
        if (!inAnyWindow(posMs)) return
        // Judged time grows even when midi is null, so silence in a judged moment lowers the
        // average.
        pitchJudgedMs += stepMs
        if (midi != null) {
            val diff = octaveDist(midi, ref + transposeSemis)
            // Quality falls linearly: a diff of 0 gives 1, 1 gives 0.5, and 2 or more gives 0.
            val q = ((PITCH_TOL_SEMITONES - diff) / 2f).coerceIn(0f, 1f)
            pitchScore += q * stepMs
        }
    }

    // Reference note nearest to posMs, if one lies within PITCH_NEAR_MS.
    private fun refNoteAt(posMs: Long): Float? {
        if (pitchTimes.isEmpty()) return null
        var lo = 0; var hi = pitchTimes.size - 1
        // Lower-bound search finds the first time at or after posMs, or the last index if all are
        // earlier; the previous index is also tried. For times [1000, 1300] and pos 1200, index 1
        // (100 away) wins and is within range.
        while (lo < hi) { val mid = (lo + hi) / 2; if (pitchTimes[mid] < posMs) lo = mid + 1 else hi = mid }
        val cand = listOf(lo, lo - 1).filter { it in pitchTimes.indices }
        val i = cand.minByOrNull { abs(pitchTimes[it] - posMs) } ?: return null
        return if (abs(pitchTimes[i] - posMs) <= PITCH_NEAR_MS) pitchNotes[i] else null
    }

    private fun inAnyWindow(posMs: Long): Boolean {
        for (w in windows) if (posMs in w.startMs until w.endMs) return true
        return false
    }

    // Distance in semitones between two notes, ignoring the octave (0..6).
    private fun octaveDist(a: Float, b: Float): Float {
        // The double modulo keeps d non-negative, then it folds past 6; for a=60 and b=62, -2
        // becomes 10 and then 2.
        var d = ((a - b) % 12f + 12f) % 12f
        if (d > 6f) d = 12f - d
        return d
    }

    @Synchronized
    fun onPlayState(posMs: Long, playing: Boolean, wallMs: Long) {
        // Each call re-anchors the position; while playing is false, frames and pitch samples are
        // ignored.
        basePosMs = posMs; baseWallMs = wallMs; this.playing = playing; gotPlayState = true
    }

    @Synchronized
    fun onFrame(tsWallMs: Long, gateOpen: Boolean) {
        if (finished || !gotPlayState || !playing || !gateOpen) return
        val posMs = basePosMs + (tsWallMs - baseWallMs)
        if (posMs < 0 || posMs > durationMs) return
        // Each open frame adds a fixed FRAME_MS whatever the real gap. Windows can overlap by up
        // to PAD_MS, so both windows get credit.
        val stepMs = PartyConst.FRAME_MS.toLong()
        for (i in windows.indices) {
            val w = windows[i]
            if (posMs in w.startMs until w.endMs) voicedInWindow[i] += stepMs
        }
        for (i in pauses.indices) {
            val w = pauses[i]
            if (posMs in w.startMs until w.endMs) voicedInPause[i] += stepMs
        }
    }

    @Synchronized
    fun finish(): ScoreReport {
        finished = true
        // Pitch mode needs at least 3000 ms of judged time; otherwise time or energy scoring is
        // used.
        if (hasPitch && pitchJudgedMs >= MIN_PITCH_JUDGED_MS) {
            val q = (pitchScore / pitchJudgedMs).coerceIn(0.0, 1.0)
            val share = if (windows.isEmpty()) 0.0 else
                windows.indices.count { voicedInWindow[it] >= windows[it].lenMs * TARGET_SHARE }.toDouble() / windows.size
            val presence = (share * PENALTY_WEIGHT).coerceIn(0.0, 1.0)
            // The score is 0.75 times quality plus presence; q 0.8 with a share of 0.6 gives 0.6 +
            // 0.15 = 0.75.
            val score = (0.75 * q + presence).coerceIn(0.0, 1.0)
            return ScoreReport(curveScore(score, pitchJudgedMs > 0), (q * 100).roundToInt().coerceIn(0, 100), 0, 0, ScoreMode.PITCH)
        }
        if (degraded) {
            // In degraded mode the single window spans the whole song, so this is the voiced
            // fraction of the duration.
            val ratio = ((voicedInWindow.firstOrNull() ?: 0L).toDouble() / durationMs).coerceIn(0.0, 1.0)
            return ScoreReport(curveScore(ratio, ratio > 0.04), (ratio * 100).roundToInt().coerceIn(0, 100), if (ratio >= TARGET_SHARE) 1 else 0, 0, ScoreMode.TIME)
        }
        val n = windows.size
        // A window counts as full at half its length voiced; 1500 ms voiced in a 4000 ms window
        // gives 0.75.
        val per = DoubleArray(n) { (voicedInWindow[it] / (windows[it].lenMs * TARGET_SHARE)).coerceIn(0.0, 1.0) }
        val line = if (n == 0) 0.0 else per.average()
        var streak = 0; var best = 0
        // The best streak is the longest run of consecutive windows, in document order, at 0.5 or
        // more.
        for (i in 0 until n) { streak = if (per[i] >= TARGET_SHARE) streak + 1 else 0; if (streak > best) best = streak }
        var miss = 0.0
        if (pauses.isNotEmpty()) {
            var broken = 0
            for (i in pauses.indices) if (voicedInPause[i] > pauses[i].lenMs * PENALTY_SHARE) broken++
            miss = broken.toDouble() / pauses.size
        }
        var raw = line * 0.8 + (best * 0.2 / windows.size)
        raw *= (1.0 - miss * PENALTY_WEIGHT)
        raw = raw.coerceIn(0.0, 1.0)
        val score = curveScore(raw, line > 0.04)
        return ScoreReport(score, (line * 100).roundToInt().coerceIn(0, 100), best, (miss * 100).roundToInt().coerceIn(0, 100), ScoreMode.ENERGY)
    }

    /**
     * Participants get 45 + 55·r^0.7, so r = 0.5 gives about 79 and r = 0 still gives 45.
     * Otherwise the score is linear.
     */
    private fun curveScore(raw: Double, participated: Boolean): Int {
        val r = raw.coerceIn(0.0, 1.0)
        return if (!participated) (r * 100).roundToInt().coerceIn(0, 100)
        else (FLOOR + 55 * r.pow(CURVE)).roundToInt().coerceIn(0, 100)
    }

    private fun buildSpans(doc: LyricsDoc?) {
        val lines = doc?.lines?.filter { it.t != null } ?: emptyList()
        degraded = lines.isEmpty()
        if (degraded) {
            windows = listOf(Span(0, durationMs))
            pauses = emptyList()
            return
        }
        windows = lines.indices.map { i ->
            val ln = lines[i]
            // A window starts at the first word's time, or at the line time, minus PAD_MS.
            val firstWord = ln.words?.firstOrNull()?.getOrNull(0) ?: ln.t!!
            val start = (firstWord - PAD_MS).coerceAtLeast(0)
            // The end is the line end plus PAD_MS, but never past the next line's start or the
            // song duration.
            val end = lineEnd(ln)
                .let { e -> minOf(e + PAD_MS, lines.getOrNull(i + 1)?.let { n -> (n.words?.firstOrNull()?.getOrNull(0) ?: n.t) } ?: durationMs) }
                .coerceAtMost(durationMs)
            Span(start, end)
        }
        // Sweeps by start with a high-water mark. Gaps over PAUSE_MIN_MS become pauses, including
        // the lead-in from 0 and the tail after the last window.
        val sorted = windows.sortedBy { it.startMs }
        val gaps = mutableListOf<Span>()
        var high = 0L
        for (w in sorted) {
            if (w.startMs - high > PAUSE_MIN_MS) gaps += Span(high, w.startMs)
            high = maxOf(high, w.endMs)
        }
        if (durationMs - high > PAUSE_MIN_MS) gaps += Span(high, durationMs)
        pauses = gaps
    }

    private fun lineEnd(ln: LyricLine): Long {
        val last = ln.words?.lastOrNull()
        return when {
            last == null -> ln.t!! + MAX_LINE_MS
            // A last word with four or more values and a later second value ends there. Otherwise
            // it ends at its first value plus WORD_TAIL_MS, or at the line time plus MAX_LINE_MS.
            last.size >= 4 && last[1] > last[0] -> last[1]
            else -> (last.getOrNull(0)?.plus(WORD_TAIL_MS)) ?: (ln.t!! + MAX_LINE_MS)
        }
    }
}
