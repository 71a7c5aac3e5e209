package ru.jalrimex.app.party.stage

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.audiofx.PresetReverb
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.jalrimex.app.party.proto.PartyConst
import ru.jalrimex.app.party.proto.VoiceSink

/**
 * Плеер голосовых PCM-фреймов певцов сцены (960 B, s16le mono 48k):
 *
 *   onFrame → JitterBuffer певца → applyGain → AudioTrack (lane) → PresetReverb.
 *
 * Один lane на певца, у каждого своя корутина воспроизведения.
 * onSingerGone закрывает lane певца; release закрывает все lanes
 * и отменяет корутины.
 */
class AndroidVoiceSink : VoiceSink {

    /**
     * SupervisorJob keeps one lane's failing playback coroutine from cancelling the other lanes;
     * IO suits the blocking track.write calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** singerId → lane певца: буфер, трек и корутина воспроизведения. */
    private val lanes = ConcurrentHashMap<Int, Lane>()

    /**
     * Read by onFrame without a lock; volatile makes the flag set in release visible to callers on
     * other threads.
     */
    @Volatile private var released = false

    private inner class Lane {
        val jitter = JitterBuffer()
        @Volatile var gain = 1.0f
        val track: AudioTrack = buildTrack()
        private val reverb: PresetReverb? = attachReverb(track)
        private val out = ByteArray(PartyConst.FRAME_BYTES)
        /**
         * The coroutine starts as soon as the Lane is constructed, so jitter, track and out must
         * be initialised above it.
         */
        private val job = scope.launch {
            while (isActive) {
                val frame = jitter.pop()
                if (frame == null) {
                    // буфер ещё в prebuffer → короткий тик, не спин
                    delay(10)
                    continue
                }
                // One output buffer per lane is reused every frame; only this coroutine writes it.
                applyGain(frame, out, gain)
                // блокирующая запись держит темп воспроизведения
                track.write(out, 0, out.size)
            }
        }

        fun close() {
            job.cancel()
            // Reverb is released before the track it is attached to; each step is wrapped so a
            // failure in one still lets the rest run.
            runCatching { reverb?.release() }
            runCatching {
                track.pause()
                track.flush()
                track.release()
            }
            // Clears buffered frames after the coroutine is cancelled, so a later pop cannot
            // replay stale audio.
            jitter.reset()
        }
    }

    override fun onFrame(singerId: Int, seq: Int, pcm: ByteArray, gain: Float) {
        // Frames of any other size are dropped: the lane's out buffer and the jitter slots assume
        // exactly 960 bytes (480 samples, 10 ms).
        if (released || pcm.size != PartyConst.FRAME_BYTES) return
        // computeIfAbsent builds the lane atomically, so one singer never gets two AudioTracks
        // even with concurrent frames.
        val lane = lanes.computeIfAbsent(singerId) { Lane() }
        if (released) {
            // редкая гонка с release(): добавили после чистки — вычищаем сами
            lanes.remove(singerId)?.close()
            return
        }
        // Gain is set per frame and read by the playback coroutine on its next frame.
        lane.gain = gain
        lane.jitter.push(seq, pcm)
    }

    /** Уход певца — закрываем его lane. */
    override fun onSingerGone(singerId: Int) {
        lanes.remove(singerId)?.close()
    }

    override fun release() {
        released = true
        // двойная чистка ловит лейн, добавленный в гонке с released=true
        repeat(2) {
            // A snapshot of the keys avoids iterating the map while removing from it; remove
            // returns null if onSingerGone already closed that lane.
            for (key in lanes.keys.toList()) lanes.remove(key)?.close()
        }
        // Cancelled last, after every lane has closed its own job and track.
        scope.cancel()
    }

    private fun buildTrack(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(
            PartyConst.SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(PartyConst.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(Math.max(minBuf, PartyConst.FRAME_BYTES * 4))
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        track.play()
        return track
    }

    /** Реверб на сессии трека. Эффект недоступен — null, голос играет без реверба. */
    private fun attachReverb(track: AudioTrack): PresetReverb? {
        val reverb = runCatching {
            PresetReverb(0, track.audioSessionId).apply {
                preset = PresetReverb.PRESET_MEDIUMROOM
                enabled = true
            }
        }.getOrNull() ?: return null
        runCatching {
            // A failed attach is ignored; the reverb is still returned and released with the lane.
            track.attachAuxEffect(reverb.id)
            track.setAuxEffectSendLevel(1.0f)
        }
        return reverb
    }

    /**
     * Громкость певца по PCM s16le. Насыщение в Short — без вылета за диапазон;
     * gain ≈ 1 — простое копирование.
     */
    private fun applyGain(src: ByteArray, dst: ByteArray, gain: Float) {
        // Gains at or above 0.999 pass through unscaled, so values above 1 never amplify.
        if (gain >= 0.999f) {
            src.copyInto(dst)
            return
        }
        var i = 0
        while (i + 1 < src.size) {
            // Little-endian s16: the low byte is masked, the high byte keeps its sign. Example:
            // bytes 0x00,0x80 give -32768.
            val sample = ((src[i].toInt() and 0xFF) or (src[i + 1].toInt() shl 8)).toShort()
            val scaled = (sample * gain).toInt().coerceIn(-32768, 32767)
            dst[i] = (scaled and 0xFF).toByte()
            dst[i + 1] = ((scaled shr 8) and 0xFF).toByte()
            i += 2
        }
    }
}
