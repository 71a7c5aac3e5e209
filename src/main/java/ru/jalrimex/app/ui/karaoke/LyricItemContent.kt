/*
 * Renders one lazy-list row as a LyricBlock, taking its highlight state, fill and colour from the
 * current index and sync tier. Row taps seek to the line's time; note taps open note text. Both
 * bump a shared interaction counter and write shared Compose states.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.data.SyncTier
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexType

// Содержимое элемента списка: одна строка текста с заливкой и сносками.
internal class LyricItemContent(
    private val items: List<LyricLine>,
    private val colors: JalrimexColors,
    private val type: JalrimexType,
    private val mode: LyricsMode,
    private val currentIndex: Int,
    private val tier: SyncTier,
    private val fillFrac: Float,
    private val onSeekTo: (Long) -> Unit,
    private val doc: LyricsDoc,
    private val interaction: MutableState<Int>,
    private val tapScrollTo: MutableState<Int>,
    private val openNote: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Example: with currentIndex 5, row 5 is CURRENT, rows 4 and 6 are NEAR, and all others
        // are FAR.
        val state = when {
            index == currentIndex -> LineState.CURRENT
            abs(index - currentIndex) <= 1 -> LineState.NEAR
            else -> LineState.FAR
        }
        val lineFill = when (index) {
            // PO_STROKAM draws the current row fully filled, other tiers show fillFrac progress,
            // and non-current rows stay empty.
            currentIndex -> if (tier == SyncTier.PO_STROKAM) 1f else fillFrac
            else -> 0f
        }
        val color = when {
            tier == SyncTier.PO_ZVUKAM -> colors.accent
            else -> colors.textHi
        }
        // Only keys present in doc.notes are kept, so every shown note key has an entry; a null
        // translation is scanned as an empty string.
        val keys = extractNoteKeys(line.tr ?: "").filter { it in doc.notes }
        LyricBlock(
            colors = colors,
            type = type,
            line = line,
            mode = mode,
            state = state,
            fill = lineFill,
            tierColor = color,
            noteKeys = keys,
            onClick = {
                interaction.value += 1
                line.t?.let {
                    // Runs only when the line has a timestamp; untimed lines bump the counter but
                    // neither seek nor request a scroll.
                    onSeekTo(it)
                    // Сигнал для программного подскролла к выбранной строке.
                    tapScrollTo.value = index
                }
            },
            onNoteClick = { k ->
                interaction.value += 1
                openNote.value = doc.notes[k]
            },
        )
    }
}
