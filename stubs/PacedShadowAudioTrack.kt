// Stand-in for the phone's speaker: Robolectric's AudioTrack counts every written frame as played at
// once; this shadow moves the play head with the Robolectric clock at the track's sample rate, so
// position advances, pause holds and the end of a song comes on time. A blocking write returns when
// its frames would have played (in real time, less a 100 ms buffer), as a device's write does.
package ru.jalrimex.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedShadowAudioTrack : ShadowAudioTrack() {
    @RealObject lateinit var real: AudioTrack
    private var frames = 0L
    private var lastUptime = 0L

    @Implementation
    override fun play() {
        super.play()
        lastUptime = SystemClock.uptimeMillis()
    }

    private var blockingFrames = 0L
    private var blockingStartNs = 0L

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        if (isBlocking) {
            if (blockingFrames == 0L) blockingStartNs = System.nanoTime()
            // This counts two bytes per sample whatever format is. A real track also takes 8-bit
            // data at one byte per sample.
            blockingFrames += sizeInBytes / (2 * real.channelCount)
            val aheadMs = blockingFrames * 1000 / real.sampleRate - 100 - (System.nanoTime() - blockingStartNs) / 1_000_000
            if (aheadMs > 0) Thread.sleep(aheadMs)
        }
        return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking)
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val now = SystemClock.uptimeMillis()
        if (real.playState == AudioTrack.PLAYSTATE_PLAYING) frames += (now - lastUptime) * real.sampleRate / 1000
        lastUptime = now
        frames = minOf(frames, written)
        return frames.toInt()
    }
}
