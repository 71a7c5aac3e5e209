package ru.jalrimex.app.audio

import kotlin.math.ln

/**
 * Детектор основной частоты (высоты голоса) по CMNDF (YIN-подобная схема).
 *
 * Входные сэмплы — f32 в диапазоне ±32768 (как читает ShortArray → float).
 */
object PitchDetector {

    /**
     * Определяет частоту (Гц) основного тона во фрейме. null — тон не распознан
     * (тишина/шум/слишком слабый сигнал).
     *
     * @param samples f32-сэмплы (±32768)
     * @param sampleRate частота дискретизации
     * @param minHz / maxHz диапазон поиска
     * @param threshold порог CMNDF; первый «провал» ниже порога = период
     */
    fun detectHz(
        samples: FloatArray,
        sampleRate: Int,
        minHz: Float = 80f,
        maxHz: Float = 1000f,
        threshold: Float = DEFAULT_THRESHOLD,
    ): Float? {
        val n = samples.size
        val halfN = n / 2
        // This is the largest lag, set by minHz and capped at half the frame. At 48 kHz with 80 Hz
        // on a 2048-sample frame it is min(1024, 600) = 600.
        val maxLag = kotlin.math.min(halfN, (sampleRate / minHz).toInt())
        // This is the smallest lag, set by maxHz and kept at 2 or more. At 48 kHz with 1000 Hz it
        // is 48.
        val minLag = maxOf(2, (sampleRate / maxHz).toInt())
        // If the frame is too short for the requested range, there are no lags to scan.
        if (maxLag <= minLag) return null

        // diff[τ] = Σ (x[i]-x[i+τ])²
        val diff = FloatArray(maxLag + 1)
        for (tau in minLag..maxLag) {
            var sum = 0f
            val len = n - tau
            for (i in 0 until len) {
                val d = samples[i] - samples[i + tau]
                sum += d * d
            }
            diff[tau] = sum
        }

        // CMNDF (d[minLag] = 1)
        val cmnd = FloatArray(maxLag + 1)
        cmnd[minLag] = 1f
        var cum = 0f
        for (tau in minLag..maxLag) {
            cum += diff[tau]
            // Each lag is divided by the running mean of the differences from minLag onward, so
            // the values do not depend on signal energy. A zero sum, as in digital silence, gives
            // 1.
            cmnd[tau] = if (cum > 0f) diff[tau] * (tau - minLag + 1).toFloat() / cum else 1f
        }

        // Первый минимум ниже порога
        var bestTau = -1
        for (tau in minLag..maxLag) {
            if (cmnd[tau] < threshold) {
                bestTau = tau
                // From the first lag below the threshold, keep stepping while the curve still
                // falls, so the result is the bottom of that dip.
                while (bestTau + 1 <= maxLag && cmnd[bestTau + 1] < cmnd[bestTau]) bestTau++
                break
            }
        }
        if (bestTau < 0) {
            // Fallback — глобальный минимум, но не выше 0.5
            var arg = minLag
            for (tau in minLag..maxLag) if (cmnd[tau] < cmnd[arg]) arg = tau
            // The fallback lag is accepted only if it is clearly periodic. A minimum above 0.5
            // means noise.
            if (cmnd[arg] > 0.5f) return null
            bestTau = arg
        }

        val t = parabolic(cmnd, bestTau, minLag, maxLag)
        // Frequency is the sample rate divided by the refined period. At 48 kHz a lag of 109.1
        // gives about 440 Hz.
        return sampleRate.toFloat() / t
    }

    /** Высота в MIDI-нотах (A4 = 69 = 440 Гц). */
    fun detectMidi(samples: FloatArray, sampleRate: Int, minHz: Float = 80f, maxHz: Float = 1000f): Float? =
        detectHz(samples, sampleRate, minHz, maxHz)?.let(::hzToMidi)

    /**
     * Example: 880 Hz is one octave up, so 69 + 12 = 81. The input must be positive.
     */
    fun hzToMidi(hz: Float): Float = 12f * (ln(hz / 440f) / LN2) + 69f

    /** Параболическая интерполяция для субсэмпловой точности. */
    private fun parabolic(cmnd: FloatArray, tau: Int, lo: Int, hi: Int): Float {
        // At either end of the range there is no neighbour on both sides, so the integer lag is
        // returned.
        if (tau <= lo || tau >= hi) return tau.toFloat()
        val a = cmnd[tau - 1]
        val b = cmnd[tau]
        val c = cmnd[tau + 1]
        val denom = 2f * (2f * b - c - a)
        if (denom == 0f) return tau.toFloat()
        // This is the vertex of the parabola through the three points. The offset lies in (-0.5,
        // 0.5) when b is the local minimum.
        return tau + (c - a) / denom
    }

    private const val LN2 = 0.6931472f
    private const val DEFAULT_THRESHOLD = 0.15f
}
