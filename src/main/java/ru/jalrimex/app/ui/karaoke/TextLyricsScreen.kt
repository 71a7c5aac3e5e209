/*
 * Renders two full-screen lyric states: a lyrics view and a status view. TextLyricsScreen does not
 * use per-line timings; it maps the elapsed share of the track onto the line list to pick and
 * partly fill the current line. It then keeps that line centred in a lazy list, both when the
 * index changes and every five seconds. The process-wide shownAlignHints set is the only state
 * shared across calls, and it limits the "make exact karaoke" hint to its first showing per
 * artist/title pair. StatusScreen shows cover, spinner, message and optional buttons, and drives
 * its transport straight from a PlayerFacade and its PlayerState.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SubtitlesOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.data.SyncTier
import ru.jalrimex.app.player.PlayerFacade
import ru.jalrimex.app.player.PlayerState
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens
import kotlinx.coroutines.delay

/** Ключи подсказок «Собрать точное караоке», уже показанных за сессию процесса. */
private val shownAlignHints = mutableSetOf<String>()

/**
 * Полноэкранный текст песни: строки подсвечиваются примерно, по доле прошедшего времени.
 */
@Composable
fun TextLyricsScreen(
    title: String,
    artist: String,
    tier: SyncTier? = SyncTier.PRIMERNO,
    translating: Boolean = false,
    hasTranslation: Boolean = false,
    doc: LyricsDoc,
    albumArtUri: String? = null,
    positionMs: Long,
    durationMs: Long,
    mode: LyricsMode,
    isPlaying: Boolean = false,
    /** Режим пения — пилюля микрофона по центру над transport. */
    singing: Boolean = false,
    micLevel: Float = 0f,
    paused: Boolean = false,
    onSeekTo: ((Long) -> Unit)?,
    onPlayPause: (() -> Unit)? = null,
    /** Transport показывается, только если переданы onPlayPause, onPrev и onNext. */
    onPrev: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onToggleMode: () -> Unit,
    onToggleText: (() -> Unit)? = null,
    /** Тап по пилюле пения. */
    onToggleSing: () -> Unit = {},
    /** Действие подсказки «Собрать точное караоке»; null — подсказки нет. */
    onMakeKaraoke: (() -> Unit)? = null,
    onBack: () -> Unit,
    /** Меню трека в топ-баре. */
    onMenu: (() -> Unit)? = null,
    repeat: Boolean = false,
    shuffle: Boolean = false,
    repeatMode: Int = 0,
    onToggleRepeat: (() -> Unit)? = null,
    onToggleShuffle: (() -> Unit)? = null,
    isFav: Boolean = false,
    onToggleFav: (() -> Unit)? = null,
    onRetranslate: (() -> Unit)? = null,
) {
    val c = Jalrimex.colors
    val type = Jalrimex.type
    // The current line is lines.size × positionMs/durationMs, truncated and clamped. For example,
    // 10 lines, 50 000 of 200 000 ms gives 2.5, so index 2 with fraction 0.5. At the very end,
    // 10.0 clamps to index 9 with fraction 1. A zero duration or an empty doc gives -1 and 0, so
    // no item matches the current index.
    val lines = doc.lines
    // Примерный индекс текущей строки — по доле прошедшего времени.
    val curIdx = if (durationMs > 0 && lines.isNotEmpty())
        ((lines.size * (positionMs.toFloat() / durationMs)).toInt()).coerceIn(0, lines.size - 1)
    else -1
    // Доля (0..1) внутри текущей строки.
    val curFrac = if (durationMs > 0 && lines.isNotEmpty() && curIdx >= 0)
        (positionMs.toFloat() / durationMs * lines.size - curIdx).coerceIn(0f, 1f)
    else 0f
    // Подсказка «Собрать точное караоке» — один раз на трек за сессию процесса;
    // гаснет после тапа.
    val hintKey = "$artist\u0000$title"
    // The initial value is read before the LaunchedEffect below adds the key, so the first
    // composition for a pair shows the hint. Any later composition for the same pair starts
    // hidden. The set is a plain collection, not snapshot state, so adding to it does not
    // recompose; the hint stays until tapped. Keying remember on hintKey re-evaluates this when
    // the track changes.
    var showHint by remember(hintKey) { mutableStateOf(hintKey !in shownAlignHints) }
    // Runs after composition, once per key, which is what lets the read above still see the key as
    // absent.
    LaunchedEffect(hintKey) { shownAlignHints += hintKey }

    val listState = rememberLazyListState()
    // The five-second loop is launched once with key Unit and never restarts. This wrapper lets it
    // read the latest index instead of the one captured at launch.
    val curIdxState = rememberUpdatedState(curIdx)
    // Центрирует текущую строку при её смене.
    LaunchedEffect(curIdx) { centerOnCurrent(listState, curIdx, animate = true, ignoreIdle = true) }
    // Раз в 5 с возвращает ленту к текущей строке, если пользователь её сейчас не листает.
    LaunchedEffect(Unit) {
        // The loop has no exit condition. It ends only when the effect leaves composition and
        // delay is cancelled.
        while (true) {
            delay(5_000)
            // Skipped while a scroll is in progress, so the periodic recentring does not fight a
            // user's drag. The next attempt comes five seconds later.
            if (!listState.isScrollInProgress) {
                centerOnCurrent(listState, curIdxState.value, animate = true, ignoreIdle = true)
            }
        }
    }
    // The backdrop is drawn first in the Box, so the text column is layered over it.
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
            onRetranslate = onRetranslate, onMakeKaraoke = onMakeKaraoke,
        )
        // Requires both an action and a not-yet-dismissed hint. The tap runs the action first,
        // then hides the hint for the rest of this composition.
        if (onMakeKaraoke != null && showHint) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(JalrimexTokens.radiusButton)).background(c.surfaceHi)
                .clickable { onMakeKaraoke(); showHint = false }
                .semantics { role = Role.Button }.padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Text(
                    "≈ Подсветка примерная — по времени. Собрать точное караоке →",
                    color = c.textMid, style = type.label, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // weight(1f) gives the list whatever height remains after the top bar, the optional hint,
        // the sing pill and the transport.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the item at curIdx receives the in-line fraction. Every other item gets 0, and
            // when curIdx is -1 no item gets a fraction.
            itemsIndexed(lines) { idx, line ->
                LyricLineItem(
                    idx, lines, mode, curIdx, onSeekTo,
                    durationMs, lines, type, c, linePos = if (idx == curIdx) curFrac else 0f,
                )
            }
        }

        // Пилюля пения по центру над transport.
        Box(Modifier.fillMaxWidth().padding(bottom = 4.dp), Alignment.Center) {
            // Shown unconditionally, unlike the transport below.
            SingPill(singing, micLevel, onToggleSing, paused)
        }

        // Transport — только когда переданы play/prev/next.
        if (onPlayPause != null && onPrev != null && onNext != null) {
            // onSeekTo is passed through even when null, so the transport may appear without
            // seeking.
            Transport(
                c, type, positionMs, durationMs, isPlaying,
                onPlayPause, onPrev, onNext, onSeekTo,
                repeat = repeat, shuffle = shuffle,
                repeatMode = repeatMode,
                onToggleRepeat = onToggleRepeat, onToggleShuffle = onToggleShuffle,
            )
        }
        }
    }
}

/**
 * Статусный экран: обложка, спиннер, сообщение и необязательные кнопки
 * [actionLabel] и [secondaryLabel]; снизу transport, если есть плеер и текущий трек.
 */
@Composable
fun StatusScreen(
    title: String, artist: String,
    message: String, loading: Boolean,
    onBack: () -> Unit,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
    player: PlayerFacade? = null,
    playerState: PlayerState? = null,
    artUri: String? = null,
    /** Меню трека (⋮) в правом верхнем углу. */
    onMenu: (() -> Unit)? = null,
    /** null — без чипа языка; тап по чипу вызывает [onPickAlignLang]. */
    alignLang: AlignLang? = null,
    onPickAlignLang: (AlignLang) -> Unit = {},
    /** Кнопка «Показать текст» в левом верхнем углу. */
    onToggleText: (() -> Unit)? = null,
) {
    val c = Jalrimex.colors
    val type = Jalrimex.type
    // hasCard depends only on a non-blank title. A blank title drops both the cover and the title
    // line.
    val cover = rememberCover(artUri, artist, title)
    val hasCard = title.isNotBlank()
    // Here systemBarsPadding wraps the whole Box, so the corner icons and the bottom transport sit
    // inside the bars too.
    Box(Modifier.fillMaxSize().background(c.bg).systemBarsPadding()) {
        // Each corner icon appears only when its callback is given. The inner padding after
        // clickable enlarges the touch target beyond the icon.
        if (onToggleText != null) {
            Icon(
                Icons.Filled.SubtitlesOff, contentDescription = "Показать текст",
                tint = c.textMid,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                    .clip(RoundedCornerShape(24.dp)).clickable(onClick = onToggleText)
                    .semantics { role = Role.Button }.padding(12.dp),
            )
        }
        if (onMenu != null) {
            Icon(
                Icons.Filled.MoreVert, contentDescription = "Меню трека",
                tint = c.textMid,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    .clip(RoundedCornerShape(24.dp)).clickable(onClick = onMenu)
                    .semantics { role = Role.Button }.padding(12.dp),
            )
        }
        // Children appear top to bottom in code order: cover, spinner, message, title line,
        // language chip, primary and secondary buttons. Absent pieces leave no gap, because each
        // spacer Box is emitted only together with its control.
        Column(
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (hasCard) {
                CoverImage(cover.embedded, cover.remoteUrl,
                    Modifier.size(240.dp).padding(bottom = 24.dp))
            }
            // The spinner is independent of message, so loading with a blank message shows the
            // spinner alone.
            if (loading) {
                CircularProgressIndicator(color = c.accent, modifier = Modifier.padding(bottom = 16.dp))
            }
            if (message.isNotBlank()) {
                Text(message, color = c.textMid, style = type.titleM,
                    textAlign = TextAlign.Center)
            }
            // The line is "title — artist" even when artist is blank. It is cut to one line with
            // an ellipsis.
            if (title.isNotBlank()) {
                Text("$title — $artist", color = c.textLow, style = type.label,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp))
            }
            // Чип языка — над кнопками действий.
            if (alignLang != null) {
                // A fixed 16 dp gap above the chip. Tapping the chip reports the chosen language
                // through onPickAlignLang.
                Box(Modifier.height(16.dp))
                LangChip(alignLang, onPickAlignLang)
            }
            // The primary action is drawn as an accent-bordered pill. The secondary below is
            // unbordered and in the muted colour, which keeps the two visually ranked.
            if (actionLabel != null) {
                Box(Modifier.height(24.dp))
                Text(
                    actionLabel,
                    color = c.accent,
                    style = type.titleM,
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .border(1.dp, c.accent, RoundedCornerShape(24.dp))
                        .clickable(onClick = onAction)
                        .semantics { role = Role.Button }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                )
            }
            if (secondaryLabel != null) {
                Box(Modifier.height(12.dp))
                Text(
                    secondaryLabel,
                    color = c.textMid,
                    style = type.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .clickable(onClick = onSecondary)
                        .semantics { role = Role.Button }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
        }
        // Transport — только когда есть плеер и в нём текущий трек.
        if (player != null && playerState != null && playerState.track != null) {
            // All values come from the playerState snapshot passed in. Every button delegates
            // straight to the player, so this screen holds no playback state of its own.
            Transport(
                c, type, playerState.positionMs, playerState.durationMs, playerState.isPlaying,
                onPlayPause = { player.toggle() },
                onPrev = { player.prev() },
                onNext = { player.next() },
                onSeek = { player.seekTo(it) },
                modifier = Modifier.align(Alignment.BottomCenter),
                repeat = playerState.repeat,
                shuffle = playerState.shuffle,
                repeatMode = playerState.repeatMode,
                onToggleRepeat = { player.toggleRepeat() },
                onToggleShuffle = { player.toggleShuffle() },
            )
        }
    }
}
