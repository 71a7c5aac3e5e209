package ru.jalrimex.app.party.proto

/**
 * Управление пультом (плеером) хоста на сцене.
 */
interface StagePlayerControl {
    /**
     * Loads the song; playback is driven separately through play, pause and seekTo.
     */
    fun load(song: StageSong)
    fun play()
    fun pause()
    /**
     * Position is in milliseconds.
     */
    fun seekTo(posMs: Long)
}
