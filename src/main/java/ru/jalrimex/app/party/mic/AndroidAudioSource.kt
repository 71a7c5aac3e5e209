/*
 * Captures microphone audio on a dedicated thread and hands it to a callback as 16-bit PCM frames
 * with a voice flag and a level. start launches captureLoop with its own AtomicBoolean, and stop
 * clears that flag. The loop reads full frames from AudioRecord and runs each sample through a
 * biquad filter. It encodes the filtered samples to little-endian bytes and drives a hysteresis
 * voice gate from the frame's RMS in dBFS. The recorder is stopped and released on every exit path
 * after it is created.
 */
package ru.jalrimex.app.party.mic

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt
import ru.jalrimex.app.party.proto.AudioSource
import ru.jalrimex.app.party.proto.PartyConst

/**
 * Захват с микрофона устройства через android.media.AudioRecord.
 * Голый захват 48k mono с отдачей фреймов в callback.
 */
class AndroidAudioSource : AudioSource {

    private var thread: Thread? = null
    /**
     * Each session gets its own flag, so clearing it ends only that session's loop and a later
     * start cannot revive it.
     */
    private var aliveFlag: AtomicBoolean? = null

    @SuppressLint("MissingPermission")
    override fun start(onFrame: (pcm: ByteArray, captureMs: Long, isVoiced: Boolean, level: Float) -> Unit) {
        // защита от двойного start
        if (thread?.isAlive == true) return
        val alive = AtomicBoolean(true)
        aliveFlag = alive
        thread = Thread({ captureLoop(onFrame, alive) }, "jalrimex-mic-capture").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    override fun stop() {
        // Does not join the thread: the loop notices the flag only after its current read returns,
        // then releases the recorder itself.
        aliveFlag?.set(false)
        aliveFlag = null
        thread = null
    }

    @SuppressLint("MissingPermission")
    private fun captureLoop(
        onFrame: (ByteArray, Long, Boolean, Float) -> Unit,
        alive: AtomicBoolean
    ) {
        val sr = PartyConst.SAMPLE_RATE
        val cfg = AudioFormat.CHANNEL_IN_MONO
        val enc = AudioFormat.ENCODING_PCM_16BIT
        val minBuf = AudioRecord.getMinBufferSize(sr, cfg, enc)

        // getMinBufferSize returns a negative error code when this rate, channel and encoding
        // combination is rejected.
        if (minBuf <= 0) {
            Log.e(TAG, "AudioRecord: 48kHz mono не поддержан (minBuf=$minBuf)")
            return
        }

        // The constructor can throw on bad arguments, and runCatching turns that into null so one
        // check covers both failure kinds.
        val rec = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sr,
                cfg,
                enc,
                maxOf(minBuf * 2, 3840)
            )
        }.getOrNull()

        // A recorder can be built yet stay uninitialized, for example without record permission;
        // it must still be released.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord не инициализировался (нет permission?)")
            rec?.release()
            return
        }

        try {
            rec.startRecording()

            // Точка отсчёта времени захвата для callback'а.
            val captureSessionStartMs = SystemClock.elapsedRealtime()

            // Фрейм 10 мс: 480 сэмплов, 960 байт 16-bit PCM.
            val pcm = ShortArray(PartyConst.FRAME_SAMPLES)
            // Both buffers are reused for every frame, so onFrame receives the same array each
            // time and must copy it to keep a frame.
            val pcmBytes = ByteArray(PartyConst.FRAME_BYTES)

            // Состояние биквада: два прошлых входа и два прошлых выхода.
            var x1 = 0f
            var x2 = 0f
            var y1 = 0f
            var y2 = 0f

            // VAD-состояние.
            var isVoiced = false
            var holdRemaining = 0

            capture@ while (alive.get()) {
                // Заполняем pcm до полного фрейма; read может вернуть меньше.
                var pcmFill = 0
                while (pcmFill < PartyConst.FRAME_SAMPLES && alive.get()) {
                    // Partial reads are summed until the frame is full; a result of zero or a
                    // negative error code stops capture entirely.
                    val n = rec.read(pcm, pcmFill, PartyConst.FRAME_SAMPLES - pcmFill)
                    // Ноль или ошибка из AudioRecord.read — завершаем захват.
                    if (n <= 0) break@capture
                    pcmFill += n
                }
                // Вышли по alive=false с неполным фреймом — чистый выход.
                if (pcmFill < PartyConst.FRAME_SAMPLES) break

                // Фильтр + кодирование в little-endian PCM + накопление RMS.
                var sumSq = 0.0
                for (i in 0 until PartyConst.FRAME_SAMPLES) {
                    val x = pcm[i].toFloat()
                    // The feedback terms use the unclamped y, so clipping affects only the output
                    // bytes and not the filter state.
                    val y = x * B0 + B1 * x1 + x2 * B2 - A1 * y1 - y2 * A2
                    val clamped = y.coerceIn(-32768f, 32767f)
                    // Each history value is shifted before its slot is overwritten, so x2 and y2
                    // always get the previous sample's values.
                    x2 = x1
                    sumSq += (clamped * clamped).toDouble()
                    val s = clamped.toInt()
                    // Low byte first. For example, s = -2 is 0xFFFE and is written as FE then FF,
                    // because the arithmetic shift keeps the sign.
                    pcmBytes[2 * i]     = (s and 0xff).toByte()
                    pcmBytes[2 * i + 1] = ((s shr 8) and 0xff).toByte()
                    y2 = y1
                    x1 = x
                    y1 = y
                }
                val rmsLin = sqrt(sumSq / PartyConst.FRAME_SAMPLES)   // 16-bit scale
                // The 1e-4 floor keeps log10 finite on silence, so a zero frame gives about -170
                // dBFS.
                val rmsDbfs = 20.0 * log10(maxOf(rmsLin, 1e-4) / 32768.0)

                // VAD-гейт с гистерезисом и hangover-окном.
                if (rmsDbfs > GATE_OPEN_DBFS) {
                    holdRemaining = HANGOVER_FRAMES
                    isVoiced = true
                } else if (isVoiced) {
                    if (rmsDbfs < GATE_CLOSE_DBFS) {
                        if (holdRemaining > 0) {
                            holdRemaining--
                        } else {
                            isVoiced = false
                        }
                    } else {
                        holdRemaining = HANGOVER_FRAMES
                    }
                }

                // Linear RMS relative to full scale, limited to the range 0 to 1.
                val level = (rmsLin / 32768.0).toFloat().coerceIn(0f, 1f)
                onFrame(pcmBytes, SystemClock.elapsedRealtime() - captureSessionStartMs, isVoiced, level)
            }
        } finally {
            // stop throws if recording never started, so it is wrapped, and release still runs.
            runCatching { rec.stop() }
            rec.release()
        }
    }

    companion object {
        private const val TAG = "AndroidAudioSource"

        // VAD-пороги.
        private const val GATE_OPEN_DBFS = -38.0
        private const val GATE_CLOSE_DBFS = -44.0
        private const val HANGOVER_FRAMES = 25

        // Коэффициенты биквад-фильтра (прямая форма I), нормированы по a0.
        private const val B0 = 0.9889546f; private const val B1 = -1.9779093f; private const val B2 = 0.9889546f
        private const val A1 = -1.9777894f; private const val A2 = 0.9780309f
    }
}
