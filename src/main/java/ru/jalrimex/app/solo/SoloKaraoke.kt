/*
 * Runs one solo singing session at a time: start resets the scorer and pitch tracker and opens the
 * microphone with a frame callback that feeds voicing and pitch into the scorer and publishes the
 * mic level. onPlayState passes player position to the scorer and stops or restarts the microphone
 * on pause and resume. finish turns the scorer result into a Result with a rank title, while
 * cancel returns to Off without one.
 */
package ru.jalrimex.app.solo

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.jalrimex.app.audio.PitchTracker
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.party.mic.AndroidAudioSource
import ru.jalrimex.app.party.mic.EnergyScorer
import ru.jalrimex.app.party.proto.ScoreMode

// Соло-караоке: микрофон → EnergyScorer (+ PitchTracker), по окончании — SoloState.Result.
object SoloKaraoke {

    sealed interface SoloState {
        data object Off : SoloState
        /** Идёт пение. micLevel — текущий уровень микрофона. paused — плеер на паузе, микрофон остановлен. */
        data class Singing(val micLevel: Float = 0f, val paused: Boolean = false) : SoloState
        /** Итог пения. mode — каким скорером посчитан результат, penaltyPct — штраф в процентах. */
        data class Result(
            val score: Int,
            val title: String,
            val coveragePct: Int,
            val songTitle: String,
            val mode: SoloScoreMode,
            val penaltyPct: Int,
        ) : SoloState
    }

    enum class SoloScoreMode { PITCH, WORDS, TIME }

    private val scorer = EnergyScorer()
    private val audio = AndroidAudioSource()
    private val pitch = PitchTracker()
    /**
     * Guards every public entry point, so a second start while singing is ignored.
     */
    @Volatile private var active = false
    // плеер на паузе: микрофон остановлен, кадры не считаются; при возобновлении запись перезапускается.
    @Volatile private var paused = false
    /**
     * Kept so that resuming after a pause restarts audio with the same callback.
     */
    private var frameCb: ((ByteArray, Long, Boolean, Float) -> Unit)? = null
    private var songTitle: String = ""

    private val _state = MutableStateFlow<SoloState>(SoloState.Off)
    val state: StateFlow<SoloState> = _state
    fun isSinging(): Boolean = active

    fun start(
        doc: LyricsDoc?,
        durationMs: Long,
        songTitle: String,
        transposeSemis: Int = 0,
    ) {
        if (active) return
        this.songTitle = songTitle
        scorer.reset(doc, durationMs)
        scorer.setTranspose(transposeSemis)
        pitch.reset()
        active = true
        paused = false
        _state.value = SoloState.Singing()
        // Frames arriving while inactive or paused are dropped. Pitch reaches the scorer only when
        // pitch.push returns a value, together with pitch.stepMs.
        val cb: (ByteArray, Long, Boolean, Float) -> Unit = cb@{ pcm, _, voiced, level ->
            if (!active || paused) return@cb
            val nowMs = SystemClock.elapsedRealtime()
            scorer.onFrame(nowMs, voiced)
            pitch.push(pcm)?.let { scorer.onPitch(nowMs, it, pitch.stepMs) }
            // состояние обновляется, только если уровень заметно изменился; атомарно, чтобы запоздалый
            // кадр не затёр паузу, итог или Off, выставленные в это время с главного потока
            _state.update { s ->
                if (s is SoloState.Singing && !s.paused && kotlin.math.abs(s.micLevel - level) > 0.03f) {
                    SoloState.Singing(micLevel = level)
                } else s
            }
        }
        frameCb = cb
        audio.start(cb)
    }

    private fun soloModeOf(mode: ScoreMode) = when (mode) {
        ScoreMode.PITCH -> SoloScoreMode.PITCH
        ScoreMode.ENERGY -> SoloScoreMode.WORDS
        ScoreMode.TIME -> SoloScoreMode.TIME
    }

    /** Позиция и состояние плеера: передаются в скорер; пауза плеера останавливает микрофон. */
    fun onPlayState(posMs: Long, playing: Boolean) {
        if (!active) return
        scorer.onPlayState(posMs, playing, SystemClock.elapsedRealtime())
        // Only transitions act, so repeated pause reports while already paused do nothing.
        if (!playing && !paused) {
            paused = true
            audio.stop()
            _state.value = SoloState.Singing(micLevel = 0f, paused = true)
        } else if (playing && paused) {
            paused = false
            frameCb?.let { audio.start(it) }
            _state.value = SoloState.Singing(micLevel = 0f, paused = false)
        }
    }

    fun finish() {
        if (!active) return
        active = false
        paused = false
        audio.stop()
        val r = scorer.finish()
        // A score of 75 gets "Звезда", and ENERGY mode is reported as WORDS.
        _state.value = SoloState.Result(r.score, soloTitle(r.score), r.coveragePct,
            songTitle, soloModeOf(r.mode), r.penaltyPct)
    }

    // звание по набранному скору
    private fun soloTitle(score: Int) = when {
        score >= 90 -> "Легенда"
        score >= 75 -> "Звезда"
        score >= 50 -> "Голос"
        else -> "Разогрев"
    }

    fun cancel() {
        // The call returns early only when idle and already Off, so a pending Result is also
        // cleared.
        if (!active && _state.value is SoloState.Off) return
        active = false
        paused = false
        audio.stop()
        _state.value = SoloState.Off
    }

    fun dismissResult() {
        // Only a Result is cleared; Singing and Off stay as they are.
        if (_state.value is SoloState.Result) _state.value = SoloState.Off
    }
}
