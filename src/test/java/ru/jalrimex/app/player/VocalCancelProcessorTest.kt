/*
 * Tests VocalCancelProcessor on interleaved 16-bit stereo samples. The run helper sets the shared
 * enabled flag, configures 44.1 kHz stereo, queues the samples little-endian and reads the output
 * back; it then clears the flag.
 */
package ru.jalrimex.app.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VocalCancelProcessorTest {
    private fun run(on: Boolean, vararg samples: Short): ShortArray {
        VocalCancelState.enabled = on
        val p = VocalCancelProcessor()
        p.configure(AudioProcessor.AudioFormat(44100, 2, C.ENCODING_PCM_16BIT)); p.flush()
        val inBuf = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { inBuf.putShort(it) }; inBuf.flip()
        p.queueInput(inBuf)
        val out = p.output.order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray(out.remaining() / 2) { out.short }.also { VocalCancelState.enabled = false }
    }

    @Test fun centreCancelsSidesStayAndLoudSidesSaturate() {
        // With the flag on, each pair becomes (L-R, R-L). Equal pairs cancel to 0. (1000, 400)
        // gives (600, -600). (30000, -30000) gives ±60000, which is clamped to 32767 and -32768.
        // With the flag off, samples pass through unchanged.
        assertArrayEquals(shortArrayOf(0, 0, 600, -600, 32767, -32768), run(true, 500, 500, 1000, 400, 30000, -30000))
        assertArrayEquals(shortArrayOf(500, 500, 1000, 400), run(false, 500, 500, 1000, 400))
    }

    @Test fun onlyStereoSixteenBitIsHandled() {
        val p = VocalCancelProcessor()
        p.configure(AudioProcessor.AudioFormat(44100, 1, C.ENCODING_PCM_16BIT))
        // Mono input leaves the processor inactive.
        assertFalse(p.isActive)
    }
}
