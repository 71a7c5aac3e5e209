package ru.jalrimex.app.ui.karaoke

import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import ru.jalrimex.app.data.LyricLine

// Без пословной разметки строка считается спетой за 6 с, последнее слово — за 0,8 с (как в EnergyScorer).
private const val MAX_LINE_MS = 6000L
private const val WORD_TAIL_MS = 800L

/** Индекс последней строки с таймкодом не позже [posMs]; -1 — ни одна ещё не началась. */
fun currentLineIndex(lines: List<LyricLine>, posMs: Long): Int =
    lines.indexOfLast { l -> l.t.let { it != null && it <= posMs } }

/**
 * Доля спетого в строке (0..1). По словам: допетые слова целиком и часть текущего; без слов —
 * по времени от начала строки до [endMs] (начало следующей строки или конец трека).
 */
fun sungFraction(line: LyricLine, posMs: Long, endMs: Long): Float {
    // Empty word records are dropped, so it[0] below cannot fail.
    val words = line.words.orEmpty().filter { it.isNotEmpty() }
    if (words.isNotEmpty()) {
        // The last word whose start has passed. Before the first word the line counts as unsung.
        val k = words.indexOfLast { it[0] <= posMs }
        if (k < 0) return 0f
        val w = words[k]
        // Конец слова: его собственный (запись из 4+ чисел), иначе начало следующего, иначе хвост.
        val wEnd = when {
            // A word's own end is used only when it is later than its start. A zero-length record
            // falls through to the next rule.
            w.size >= 4 && w[1] > w[0] -> w[1]
            k + 1 < words.size -> words[k + 1][0]
            else -> w[0] + WORD_TAIL_MS
        }
        // coerceAtLeast(1) avoids dividing by zero when the next word starts at the same ms.
        val within = ((posMs - w[0]).toFloat() / (wEnd - w[0]).coerceAtLeast(1)).coerceIn(0f, 1f)
        // Example: 4 words, halfway through the third (k = 2), gives (2 + 0.5) / 4 = 0.625.
        return ((k + within) / words.size).coerceIn(0f, 1f)
    }
    val t = line.t ?: return 0f
    // Example: t = 10 000 with the next line at 25 000 caps end at 16 000. At 13 000 the fill is
    // 0.5.
    val end = minOf(endMs, t + MAX_LINE_MS)
    // end ≤ t when the next line shares t or endMs is 0 or earlier. The fill then jumps straight
    // to 0 or 1.
    if (end <= t) return if (posMs >= t) 1f else 0f
    return ((posMs - t).toFloat() / (end - t)).coerceIn(0f, 1f)
}

/**
 * Ставит строку [index] по центру видимой части списка. Пока список прокручивается (палец или
 * анимация), ничего не делает — если не задан [ignoreIdle].
 */
suspend fun centerOnCurrent(
    state: LazyListState,
    index: Int,
    animate: Boolean = false,
    ignoreIdle: Boolean = false,
) {
    // totalItemsCount is 0 before the first layout, so an early call returns here.
    if (index < 0 || index >= state.layoutInfo.totalItemsCount) return
    if (!ignoreIdle && state.isScrollInProgress) return
    // Offsets are known only for visible items. An off-screen target is scrolled into view first,
    // then layoutInfo is read again.
    if (state.layoutInfo.visibleItemsInfo.none { it.index == index }) {
        if (animate) state.animateScrollToItem(index) else state.scrollToItem(index)
    }
    val info = state.layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == index } ?: return
    // Example: an item at offset 500 and size 100 in a 0..800 viewport gives 550 − 400 = 150 px
    // down.
    val delta = item.offset + item.size / 2f - (info.viewportStartOffset + info.viewportEndOffset) / 2f
    if (animate) state.animateScrollBy(delta, tween(400)) else state.scrollBy(delta)
}

/**
 * Позиция, идущая плавно каждый кадр: между редкими тиками плеера [rawPosMs] продолжается по
 * часам кадров, пока [playing]; каждый новый тик — новая опора.
 */
@Composable
fun rememberSmoothPosition(rawPosMs: Long, playing: Boolean): State<Long> {
    val pos = remember { mutableLongStateOf(rawPosMs) }
    // Each new tick or play/pause change restarts the effect. The loop then re-anchors on
    // rawPosMs.
    LaunchedEffect(rawPosMs, playing) {
        pos.longValue = rawPosMs
        if (!playing) return@LaunchedEffect
        // Бесконечный цикл кадров — через withInfiniteAnimationFrameMillis (тесты его не ждут).
        val start = withInfiniteAnimationFrameMillis { it }
        // Adds the frame-clock time elapsed since the first frame to the last player tick.
        while (true) withInfiniteAnimationFrameMillis { pos.longValue = rawPosMs + (it - start) }
    }
    return pos
}
