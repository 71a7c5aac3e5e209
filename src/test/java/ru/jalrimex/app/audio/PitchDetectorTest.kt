package ru.jalrimex.app.audio

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PitchDetectorTest {
    /**
     * Sample i of a sine at hz sampled at 48000 Hz, amplitude 12000 (within 16-bit range).
     */
    private fun tone(hz: Double, i: Int) = sin(2 * PI * hz * i / 48000) * 12000

    @Test fun findsTheFrequencyAndNoteOfATone() {
        assertEquals(440f, PitchDetector.detectHz(FloatArray(2048) { tone(440.0, it).toFloat() }, 48000)!!, 1f)
        // 220 Hz is A3: 69 − 12 = MIDI 57.
        assertEquals(57f, PitchDetector.detectMidi(FloatArray(2048) { tone(220.0, it).toFloat() }, 48000)!!, 0.1f)
        // Silence has no pitch and gives null.
        assertNull(PitchDetector.detectHz(FloatArray(2048), 48000))
    }

    @Test fun trackerReadsLittleEndianPcmAndAnswersEveryFourthChunkOnceFull() {
        val t = PitchTracker()
        // 10 ms chunks of a 330 Hz tone (E4, MIDI 64.02) as 16-bit little-endian bytes.
        val out = (0 until 12).map { c ->
            t.push(ByteArray(960).also { b ->
                for (i in 0 until 480) { val v = tone(330.0, c * 480 + i).toInt(); b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte() }
            })
        }
        // The 2048-sample window is full from the 5th chunk; chunks 8 and 12 are analysed.
        assertEquals(listOf(7, 11), out.indices.filter { out[it] != null })
        assertEquals(64.02f, out[11]!!, 0.1f)
    }
}
