package ru.jalrimex.app.audio

import ru.jalrimex.app.party.proto.PartyConst

/**
 * Скользящий анализ высоты голоса поверх потока PCM с микрофона (16-bit LE mono).
 * Держит скользящее окно [window] сэмплов и каждые [hopFrames] чанков считает высоту.
 */
class PitchTracker(
    private val sampleRate: Int = PartyConst.SAMPLE_RATE,
    private val window: Int = 2048,
    private val hopFrames: Int = 4,
) {
    private val buf = FloatArray(window)
    private var filled = 0
    private var frameCount = 0

    /** Подаёт чанк PCM16 LE; возвращает MIDI-высоту или null (тишина/шум). */
    fun push(pcm: ByteArray): Float? {
        val n = pcm.size / 2
        // The buffer shifts left by n and the new samples go at the tail, so buf always ends with
        // the newest audio; a chunk of window samples or more keeps only its last window.
        val k = minOf(n, window)
        if (k >= 1) {
            System.arraycopy(buf, k, buf, 0, window - k)
            var o = window - k
            var i = n - k
            while (i < n) {
                val lo = pcm[i * 2].toInt() and 0xFF
                val hi = pcm[i * 2 + 1].toInt()
                // The low byte is masked and the high byte keeps its sign. toShort restores the
                // signed 16-bit value in ±32768.
                buf[o++] = ((hi shl 8) or lo).toShort().toFloat()
                i++
            }
        }
        filled = minOf(window, filled + n)
        frameCount++
        if (filled < window || frameCount % hopFrames != 0) return null
        return PitchDetector.detectMidi(buf, sampleRate)
    }

    /**
     * This assumes each chunk is about 10 ms, so 4 chunks make a 40 ms step.
     */
    val stepMs: Long get() = hopFrames * PartyConst.FRAME_MS.toLong() // ≈ 10 мс на чанк

    fun reset() {
        filled = 0
        frameCount = 0
        buf.fill(0f)
    }
}
