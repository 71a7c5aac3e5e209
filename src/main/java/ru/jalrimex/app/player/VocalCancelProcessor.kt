package ru.jalrimex.app.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stereo vocal cancellation filter for the ExoPlayer chain.
 *
 * Approach: with `enabled`, output L = in_L − in_R and R = in_R − in_L.
 * Center-panned content (present equally in both channels, as vocals
 * often are) subtracts to zero, while side content stays audible.
 *
 * Only 16-bit PCM stereo input is handled; other formats leave the
 * processor inactive.
 */
class VocalCancelProcessor : BaseAudioProcessor() {
    /**
     * Returning NOT_SET leaves the processor inactive for anything but 16-bit stereo PCM.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.channelCount != 2 || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return AudioProcessor.AudioFormat.NOT_SET
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        // Output is the same size as input, since each frame maps to one frame of equal width.
        val out = replaceOutputBuffer(remaining)
        if (!VocalCancelState.enabled) {
            // Pass-through.
            out.put(inputBuffer)
        } else {
            // Interleaved 16-bit stereo frames: one short per channel.
            inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
            // Both buffers share one byte order so shorts are read and written consistently.
            out.order(ByteOrder.LITTLE_ENDIAN)
            // Four bytes make one stereo frame; a partial trailing frame is copied unchanged
            // below.
            while (inputBuffer.remaining() >= 4) {
                val l = inputBuffer.short.toInt()
                val r = inputBuffer.short.toInt()
                // L' = L − R, R' = R − L. Saturate to short range.
                val nl = (l - r).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                val nr = (r - l).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                out.putShort(nl.toShort())
                out.putShort(nr.toShort())
            }
            // Copy any leftover byte(s).
            while (inputBuffer.hasRemaining()) out.put(inputBuffer.get())
        }
        // Flip makes the written bytes readable by the next stage.
        out.flip()
    }
}
