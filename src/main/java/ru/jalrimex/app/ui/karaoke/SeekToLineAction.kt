/*
 * Estimates a seek position from a line's index, not from any timing data.
 */
package ru.jalrimex.app.ui.karaoke

import ru.jalrimex.app.data.LyricLine

/**
 * Tap-to-seek на строке (approximate). Позиция = index/N * durationMs.
 */
internal class SeekToLineAction(
    private val onSeekTo: ((Long) -> Unit)?,
    private val index: Int,
    private val lines: List<LyricLine>,
    private val durationMs: Long,
) : () -> Unit {
    override fun invoke() {
        // For index 5 of 20 lines at 180000 ms this gives 45000.
        onSeekTo?.invoke(((index.toFloat() / lines.size) * durationMs).toLong())
    }
}
