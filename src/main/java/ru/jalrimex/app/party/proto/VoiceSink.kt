package ru.jalrimex.app.party.proto

/**
 * Per-singer playback sink.
 */
interface VoiceSink {
    /** Delivers one PCM frame of [singerId], to be played with the per-singer [gain]. */
    fun onFrame(singerId: Int, seq: Int, pcm: ByteArray, gain: Float)
    /**
     * Called when a singer stops sending frames.
     */
    fun onSingerGone(singerId: Int)
    fun release()
}
