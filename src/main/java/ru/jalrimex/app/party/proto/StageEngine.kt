package ru.jalrimex.app.party.proto

import kotlinx.coroutines.flow.StateFlow

/**
 * Хост-сцена: ведёт состояние и отдаёт снимки в [state]. Какой трек играет — [playerControl],
 * голос отдаётся во [voiceSink]. Для локальной тренировки есть [loadSongLocal].
 */
interface StageEngine {
    /**
     * Holds the latest snapshot for the UI; collectors receive the current value first.
     */
    val state: StateFlow<StageUiState>
    /**
     * Port defaults to 48123 when the caller gives none.
     */
    fun start(advertisedHost: String, port: Int = PartyConst.DEFAULT_PORT)
    /**
     * Counterpart of start.
     */
    fun stop()
    /** Куда хост-сцена грузит песню на пульте хоста. */
    var playerControl: StagePlayerControl?
    /** Получатель голоса на пульте хоста. */
    var voiceSink: VoiceSink?
    /** Локальная тренировка: загружает [song] на пульт хоста. */
    fun loadSongLocal(song: StageSong)

    /** Позиция пульта хоста и признак воспроизведения. */
    fun onPlayerPosition(posMs: Long, playing: Boolean)

    /** Воспроизведение на пульте хоста закончилось. */
    fun onPlaybackEnded()

    /** Пульт не смог проиграть трек; [reason] — причина. */
    fun onPlaybackFailed(reason: String)
}
