package ru.jalrimex.app.ui.karaoke

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.data.SyncTier
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens

/** Сколько после ручной прокрутки (или тапа) лента не следует за песней, мс. */
private const val FOLLOW_PAUSE_MS = 4_000L

/**
 * Караоке по таймкодам: текущая строка по центру и заливается по мере пения, тап по строке —
 * перемотка к ней. Ленту можно листать; через несколько секунд после этого она сама
 * возвращается к текущей строке.
 */
@Composable
fun KaraokeScreen(
    title: String,
    artist: String,
    tier: SyncTier,
    translating: Boolean,
    hasTranslation: Boolean,
    doc: LyricsDoc,
    albumArtUri: String?,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    mode: LyricsMode,
    singing: Boolean,
    micLevel: Float,
    onSeekTo: (Long) -> Unit,
    onPlayPause: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToggleMode: () -> Unit,
    onToggleText: (() -> Unit)?,
    onToggleSing: () -> Unit,
    onBack: () -> Unit,
    onMenu: (() -> Unit)?,
    repeat: Boolean,
    shuffle: Boolean,
    repeatMode: Int,
    onToggleRepeat: (() -> Unit)?,
    onToggleShuffle: (() -> Unit)?,
    isFav: Boolean,
    onToggleFav: (() -> Unit)?,
    onRetranslate: (() -> Unit)?,
) {
    val c = Jalrimex.colors
    val type = Jalrimex.type
    val lines = doc.lines
    val pos by rememberSmoothPosition(positionMs, isPlaying)
    // Before the first timed line this is -1. getOrNull then yields null, so the fill is 0 and the
    // list starts at item 0.
    val curIdx = currentLineIndex(lines, pos)
    // Строка длится до следующей строки с таймкодом, последняя — до конца трека.
    val lineEnd = ((curIdx + 1) until lines.size).firstNotNullOfOrNull { lines[it].t } ?: durationMs
    // Example: a line at 10 000 ms with the next timed line at 14 000 ms and no word timings, at
    // position 12 000 ms, gives a fill of 0.5.
    val fill = lines.getOrNull(curIdx)?.let { sungFraction(it, pos, lineEnd) } ?: 0f

    // Сразу с текущей строки: первый центр может прийти раньше первой раскладки списка.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = curIdx.coerceAtLeast(0))
    // Tap counter shared with the item content. The effect below reacts only to changes of its
    // value that pass PositiveCount().
    val interaction = remember { mutableStateOf(0) }
    // -1 means no tap scroll is pending. It is reset after handling, so the next tap on the same
    // line changes the key again.
    val tapScrollTo = remember { mutableStateOf(-1) }
    val openNote = remember { mutableStateOf<String?>(null) }
    // 0 means there has been no user activity yet. The return-to-current effect skips it.
    val lastUserScrollAt = remember { mutableLongStateOf(0L) }
    // Read through State so the delayed return uses the line current after the delay, not the one
    // captured when the effect started.
    val curIdxState = rememberUpdatedState(curIdx)
    // A lambda, so the clock is read at each call rather than once per composition.
    val following = { SystemClock.elapsedRealtime() - lastUserScrollAt.longValue >= FOLLOW_PAUSE_MS }

    // Палец на ленте и тапы по строкам/сноскам — пользовательская активность.
    LaunchedEffect(listState) { listState.interactionSource.interactions.collect(LastUserScrollCollector(lastUserScrollAt)) }
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the value changes, so each counted tap stamps the time
        // once.
        snapshotFlow { interaction.value }.filter(PositiveCount())
            .collect { lastUserScrollAt.longValue = SystemClock.elapsedRealtime() }
    }
    // Runs on every line change. It is skipped for FOLLOW_PAUSE_MS after the last scroll or tap.
    LaunchedEffect(curIdx) { if (following()) centerOnCurrent(listState, curIdx, animate = true) }
    // После паузы в ручной прокрутке — назад к текущей строке.
    LaunchedEffect(lastUserScrollAt.longValue) {
        // Without this guard, the initial 0 would recenter the list 4 s after the screen opens
        // with no user action.
        if (lastUserScrollAt.longValue == 0L) return@LaunchedEffect
        // A newer timestamp restarts this effect and cancels the pending delay. The return
        // therefore happens 4 s after the last activity, not the first.
        delay(FOLLOW_PAUSE_MS)
        centerOnCurrent(listState, curIdxState.value, animate = true)
    }
    // Тап по строке — сразу к ней.
    val req = tapScrollTo.value
    LaunchedEffect(req) {
        // ignoreIdle lets a tap land while a fling is still running. Without it the tap would be
        // dropped.
        if (req >= 0) { centerOnCurrent(listState, req, animate = true, ignoreIdle = true); tapScrollTo.value = -1 }
    }

    // Built once per composition and shared by every item, instead of a lambda per row.
    val content = LyricItemContent(lines, c, type, mode, curIdx, tier, fill, onSeekTo, doc, interaction, tapScrollTo, openNote)
    Box(Modifier.fillMaxSize().background(c.bg)) {
        ArtBackdrop(albumArtUri, c.bg, artist, title)
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            KaraokeTopBar(
                colors = c, type = type,
                title = title, artist = artist, tier = tier,
                translating = translating, hasTranslation = hasTranslation,
                mode = mode,
                onBack = onBack, onToggle = onToggleMode,
                onMenu = onMenu, onToggleText = onToggleText,
                isFav = isFav, onToggleFav = onToggleFav,
                onRetranslate = onRetranslate,
            )
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                // Большой отступ, чтобы и крайние строки могли встать по центру.
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 160.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The index is part of the key because timestamps can repeat or be null. A key of
                // the timestamp alone would collide.
                items(
                    lines.size,
                    key = LyricItemKey({ i, l -> "$i:${l.t}" }, lines),
                    contentType = LyricItemContentType(lines),
                ) { content(this, it) }
            }
            Box(Modifier.fillMaxWidth().padding(bottom = 4.dp), Alignment.Center) {
                // paused is true only while singing is on and playback is stopped.
                SingPill(singing, micLevel, onToggleSing, paused = singing && !isPlaying)
            }
            Transport(
                c, type, positionMs, durationMs, isPlaying,
                onPlayPause, onPrev, onNext, onSeekTo,
                repeat = repeat, shuffle = shuffle, repeatMode = repeatMode,
                onToggleRepeat = onToggleRepeat, onToggleShuffle = onToggleShuffle,
            )
        }
        // Сноска: поверх экрана, закрывается тапом.
        openNote.value?.let { note ->
            Box(
                Modifier.fillMaxSize().background(c.scrim)
                    .clickable(remember { MutableInteractionSource() }, null) { openNote.value = null },
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    Modifier.padding(32.dp).clip(RoundedCornerShape(JalrimexTokens.radiusCard))
                        .background(c.surface).padding(20.dp),
                ) {
                    Text(note, color = c.textHi, style = type.body)
                    Text(
                        "Закрыть", color = c.accent, style = type.label,
                        modifier = Modifier.align(Alignment.End).padding(top = 12.dp),
                    )
                }
            }
        }
    }
}
