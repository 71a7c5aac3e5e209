package ru.jalrimex.app.party.proto

/**
 * Источник аудио хоста: после [start] кадры передаются в колбэк onFrame, [stop] останавливает поток.
 */
interface AudioSource {
    /**
     * captureMs, isVoiced and level are passed per frame, so a source may vary them between
     * frames.
     */
    fun start(onFrame: (pcm: ByteArray, captureMs: Long, isVoiced: Boolean, level: Float) -> Unit)
    fun stop()
}
