package ru.jalrimex.app.party.proto

/**
 * Источник аудио хоста: после [start] кадры передаются в колбэк onFrame, [stop] останавливает поток.
 */
interface AudioSource {
    /**
     * storageTs, isOpus and capturedGain are passed per frame, so a source may vary them between
     * frames.
     */
    fun start(onFrame: (payload: ByteArray, storageTs: Long, isOpus: Boolean, capturedGain: Float) -> Unit)
    fun stop()
}
