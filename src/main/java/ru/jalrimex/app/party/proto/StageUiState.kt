package ru.jalrimex.app.party.proto

/** Снимок состояния сцены для UI. */
data class StageUiState(
    val phase: StagePhase = StagePhase.WAITING,
    val roomName: String = "",
    /** Ссылка для подключения гостей. */
    val joinUri: String = "",
    val singers: List<SingerInfo> = emptyList(),
    val song: StageSong? = null,
    val posMs: Long = 0,
    val playing: Boolean = false,
    val results: List<SingerScore> = emptyList(),
    /** связь с хостом потеряна. */
    val hostLost: Boolean = false,
    /** идёт подсчёт очков. */
    val scoring: Boolean = false,
)
