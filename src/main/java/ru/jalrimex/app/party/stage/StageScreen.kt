/*
 * Draws the full-screen party stage and switches its body on the phase in StageUiState: join QR
 * while waiting, singer plates in the lobby, caller-supplied karaoke content with overlays while
 * playing, and sorted scores at the end. The optional onPickSong callback decides whether
 * song-picking controls appear and whether the waiting view shows a TV hint instead. The join URI
 * feeds two paths: a ZXing-encoded QR bitmap, and a manual code parsed through JoinInfo. Plates,
 * level bars and result scores all take their colour from the singer slot palette. The only local
 * state is the remembered QR bitmap and the score animation flag.
 */
package ru.jalrimex.app.party.stage

import android.graphics.Bitmap
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.party.proto.SingerInfo
import ru.jalrimex.app.party.proto.SingerScore
import ru.jalrimex.app.party.proto.StagePhase
import ru.jalrimex.app.party.proto.StageUiState
import ru.jalrimex.app.ui.theme.Jalrimex

/**
 * Полноэкранная стадия вечеринки: ожидание, лобби, песня и результаты.
 *
 * Во время песни показывается [karaokeContent], поверх — плашки певцов и чип смены песни.
 */
@Composable
fun StageScreen(
    state: StageUiState,
    /** null — без кнопок выбора песни; тогда в ожидании показывается подсказка для ТВ. */
    onPickSong: (() -> Unit)? = null,
    /** Песенный экран, показываемый в фазе PLAYING. */
    karaokeContent: @Composable () -> Unit,
) {
    // Children of this Box are drawn in order, so the pick button and host-lost banner added after
    // the phase content sit on top of it.
    Box(
        modifier = Modifier.fillMaxSize().background(Jalrimex.colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        when (state.phase) {
            // The TV hint is shown exactly when no song-picking callback was given.
            StagePhase.WAITING -> WaitingPhase(state, showTvHint = onPickSong == null)
            StagePhase.LOBBY -> LobbyPhase(state)
            StagePhase.PLAYING -> {
                karaokeContent()
                // The overlay is drawn after karaokeContent so it stays visible above the song
                // screen; both are aligned inside the outer Box.
                SingersOverlay(state.singers, Modifier.align(Alignment.BottomCenter))
                // Смена песни — только при заданном onPickSong.
                if (onPickSong != null) {
                    ChangeSongChip(onPickSong, Modifier.align(Alignment.TopEnd))
                }
                // The scoring flag is read only in the PLAYING branch; in other phases it has no
                // effect.
                if (state.scoring) ScoringOverlay(Modifier.align(Alignment.Center))
            }
            StagePhase.RESULTS -> ResultsPhase(state)
        }

        // In WAITING, LOBBY and RESULTS the big pick button is shown; during PLAYING the smaller
        // chip takes its place, so the two never appear together.
        if (onPickSong != null && state.phase != StagePhase.PLAYING) {
            PickSongButton(onPickSong, Modifier.align(Alignment.BottomCenter))
        }
        // The banner does not depend on phase and is drawn last, so it covers whatever phase
        // content is underneath.
        if (state.hostLost) {
            HostLostBanner(Modifier.align(Alignment.TopCenter))
        }
    }
}

@Composable
private fun WaitingPhase(state: StageUiState, showTvHint: Boolean) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // maxHeight here is measured after the 48 dp padding, e.g. a 600 dp tall screen leaves 504 dp
    // and a QR of about 201.6 dp.
    BoxWithConstraints(Modifier.fillMaxSize().padding(48.dp)) {
        // QR занимает 40 % доступной высоты.
        val qrSize = maxHeight * 0.4f
        Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Лирой", color = c.textHi, style = t.titleL)
            Spacer(Modifier.height(20.dp))
            if (state.joinUri.isEmpty() || state.joinUri.contains("h=0.0.0.0")) {
                // Без подключённой сети QR содержал бы 0.0.0.0 — микрофонам такой не подключиться.
                Text(
                    "Подключи устройство к Wi-Fi вечеринки — без сети микрофонам не подключиться",
                    color = c.textMid, style = t.body,
                    textAlign = TextAlign.Center,
                )
            } else {
                QrCard(state.joinUri, qrSize)
                Spacer(Modifier.height(20.dp))
                Text(state.roomName, color = c.textHi, style = t.titleM)
                Spacer(Modifier.height(6.dp))
                Text("Наведи камеру в приложении Лирой", color = c.textMid, style = t.body)
                // Код для ручного ввода (из JoinInfo).
                joinCode(state.joinUri)?.let { code ->
                    Spacer(Modifier.height(14.dp))
                    // This block appears only when JoinInfo.parse accepts the URI; an unparsable
                    // URI still gets a QR but no manual code.
                    Text("или введи код вручную:", color = c.textLow, style = t.label)
                    Spacer(Modifier.height(4.dp))
                    Text(code, color = c.accent, style = t.titleM)
                }
            }
        }
        // The hint is aligned to the bottom of the padded area, outside the centred Column, so it
        // does not shift the QR.
        if (showTvHint) {
            Text(
                "Для лучшего звука включи игровой режим телевизора",
                modifier = Modifier.align(Alignment.BottomCenter),
                color = c.textLow, style = t.label,
            )
        }
    }
}

@Composable
private fun LobbyPhase(state: StageUiState) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Box(Modifier.fillMaxSize().padding(48.dp), contentAlignment = Alignment.TopStart) {
        if (state.joinUri.isNotEmpty()) {
            Column(Modifier.align(Alignment.TopEnd), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // A fixed 150 dp QR keeps the corner card small regardless of screen height.
                QrCard(state.joinUri, 150.dp)
                joinCode(state.joinUri)?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = c.accent, style = t.label)
                }
            }
        }
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The denominator is a fixed literal; the list below is not trimmed to four, so more
            // singers would show e.g. "5/4".
            Text("Певцы ${state.singers.size}/4", color = c.textMid, style = t.label)
            state.singers.forEach { SingerPlate(it) }
            if (state.singers.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // The waiting hint appears only after at least one singer has joined.
                Text("Хост выбирает песню…", color = c.textMid, style = t.body)
            }
        }
    }
}

/** Плашка певца: имя, пометка хоста, уровень и признак выключенного микрофона. */
@Composable
private fun SingerPlate(info: SingerInfo) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Row(
        modifier = Modifier
            .background(c.surface, RoundedCornerShape(16.dp))
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(info.name, color = c.textHi, style = t.titleM)
        if (info.isHost) Text("хост", color = c.accent, style = t.label)
        // The bar colour comes from the singer slot, matching the overlay and result colours for
        // the same singerId.
        LevelBar(info.level, singerColor(info.singerId))
        if (info.muted) {
            Icon(Icons.Filled.Close, contentDescription = "Микрофон выключен",
                modifier = Modifier.size(18.dp), tint = c.textLow)
        }
    }
}

/** Шкала уровня: «трек» и заливка доли цветом певца. [trackWidth] — ширина дорожки (100 dp
 *  на общем экране, 48 dp в плашке поющего). */
@Composable
private fun LevelBar(level: Float, color: Color, trackWidth: Dp = 100.dp) {
    val c = Jalrimex.colors
    Box(
        modifier = Modifier
            .width(trackWidth)
            .height(6.dp)
            .background(c.surfaceHi, RoundedCornerShape(3.dp)),
    ) {
        // The fill width is the track width times the clamped level, e.g. level 0.35 on a 100 dp
        // track gives 35 dp, 1.4 gives the full 100 dp and a negative level gives zero width.
        Box(
            modifier = Modifier
                .width(trackWidth * level.coerceIn(0f, 1f))
                .height(6.dp)
                .background(color, RoundedCornerShape(3.dp)),
        )
    }
}

/** Оверлей поющих во время песни: имена и уровни в цвете слота певца. */
@Composable
private fun SingersOverlay(singers: List<SingerInfo>, modifier: Modifier) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // With no singers nothing is emitted, not even the bottom padding.
    if (singers.isEmpty()) return
    Row(
        modifier.padding(bottom = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        singers.forEach { info ->
            Row(
                modifier = Modifier
                    .background(c.surface.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(info.name, color = c.textHi, style = t.label)
                // The narrower 48 dp track keeps each plate compact enough to fit several across
                // the song screen.
                LevelBar(info.level, singerColor(info.singerId), trackWidth = 48.dp)
                if (info.muted) {
                    Icon(Icons.Filled.Close, contentDescription = "Микрофон выключен",
                        modifier = Modifier.size(14.dp), tint = c.textLow)
                }
            }
        }
    }
}

@Composable
private fun ResultsPhase(state: StageUiState) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Box(Modifier.fillMaxSize().padding(48.dp), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Сортируем по очкам по убыванию; без очков (score == null) — в конце.
            val standings = state.results.sortedByDescending { it.score ?: -1 }
            // Only the first scored entry becomes winner, so on a tie the one earlier in the
            // sorted list wins; if every score is null, winnerId is null and no row is
            // highlighted.
            val winnerId = standings.firstOrNull { it.score != null }?.singerId
            standings.forEach { ResultRow(it, winner = winnerId != null && it.singerId == winnerId) }
        }
        Text(
            "Хост может включить следующую песню",
            modifier = Modifier.align(Alignment.BottomCenter),
            color = c.textMid, style = t.body,
        )
    }
}

@Composable
private fun ResultRow(score: SingerScore, winner: Boolean) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // Clip, tint and padding apply only to the winner row; other rows get an empty modifier and no
    // background.
    Row(
        modifier = Modifier
            .then(
                if (winner) Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.accent.copy(alpha = 0.14f))
                    .padding(horizontal = 20.dp, vertical = 10.dp)
                else Modifier,
            ),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (winner) Text("Победитель", color = c.accent, style = t.label)
        Text(score.name, color = if (winner) c.accent else c.textHi, style = t.titleL)
        AnimatedScore(score.score, color = singerColor(score.singerId))
        // The title label is omitted when the title is empty, so no gap is left for it.
        if (score.title.isNotEmpty()) {
            Text(score.title, color = c.accent, style = t.label)
        }
    }
}

/** Крутилка поверх песни, пока считаются очки. */
@Composable
private fun ScoringOverlay(modifier: Modifier) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(c.surface.copy(alpha = 0.85f))
            .padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The indeterminate spinner has no progress value; the overlay stays as long as the
        // scoring flag remains true.
        CircularProgressIndicator(color = c.accent)
        Spacer(Modifier.height(16.dp))
        Text("Считаем очки…", color = c.textHi, style = t.titleM)
    }
}

/** Код для ручного ввода из URI-приглашения в виде host:port:token. */
private fun joinCode(joinUri: String): String? =
    JoinInfo.parse(joinUri)?.let { "${it.host}:${it.port}:${it.token}" }

/** Счёт на экране результатов с анимацией «подсчёта» от нуля к финалу. */
@Composable
private fun AnimatedScore(score: Int?, color: Color) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // A missing score shows a dash and skips the animation state entirely.
    if (score == null) {
        Text("—", color = c.textLow, style = t.lyricCurrent)
        return
    }
    // Анимация от нуля к финалу запускается эффектом после появления счёта; при смене счёта — заново.
    val started = remember(score) { mutableStateOf(false) }
    // On first composition the animated value starts at 0, because the flag is still false.
    val animated by animateIntAsState(
        targetValue = if (started.value) score else 0,
        animationSpec = tween(durationMillis = 1500),
        label = "score",
    )
    // The effect runs after composition, so at least one frame shows 0; flipping the flag
    // retargets the tween, which then counts up over 1500 ms.
    LaunchedEffect(score) { started.value = true }
    Text(animated.toString(), color = color, style = t.lyricCurrent)
}

@Composable
private fun HostLostBanner(modifier: Modifier) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Text(
        "Хост отключился — ждём возвращения",
        modifier = modifier
            .padding(top = 48.dp)
            .background(c.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        color = c.accent, style = t.titleM,
        textAlign = TextAlign.Center,
    )
}

/** QR на белой подложке — для сканирования даже на тёмной теме. */
@Composable
private fun QrCard(joinUri: String, size: Dp) {
    // The bitmap is built in pixels to match the drawn size, e.g. 150 dp at density 2.0 gives a
    // 300 px square.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    // The bitmap is re-encoded only when the URI or pixel size changes; if encoding fails the
    // whole card, including its white plate, is skipped.
    val qr = remember(joinUri, sizePx) { qrBitmap(joinUri, sizePx) } ?: return
    Box(
        Modifier
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        Image(
            bitmap = qr,
            contentDescription = "QR для подключения к вечеринке",
            modifier = Modifier.size(size),
        )
    }
}

/** URI → ImageBitmap; null при ошибке кодирования — тогда QR не показывается. */
private fun qrBitmap(content: String, sizePx: Int): ImageBitmap? = runCatching {
    // MARGIN 1 keeps a one-module quiet zone inside the bitmap, in addition to the 14 dp white
    // padding of the card.
    val matrix = QRCodeWriter().encode(
        content, BarcodeFormat.QR_CODE, sizePx, sizePx,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    // Pixels are stored row by row, at index y·sizePx + x, which is the layout createBitmap
    // expects when the stride equals the width.
    val pixels = IntArray(sizePx * sizePx)
    for (y in 0 until sizePx) {
        val row = y * sizePx
        for (x in 0 until sizePx) {
            // BitMatrix indexing takes the column first; a set bit is a dark module.
            pixels[row + x] = if (matrix[x, y]) BLACK else WHITE
        }
    }
    // Any exception thrown while encoding or creating the bitmap is turned into null by
    // runCatching.
    Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888).asImageBitmap()
}.getOrNull()

@Composable
private fun ChangeSongChip(onPick: () -> Unit, modifier: Modifier) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // The padding before clip is an outer margin outside the tap area; the padding after clickable
    // lies inside it, so the whole pill responds to taps and the ripple stays within the rounded
    // shape.
    Text(
        "песня",
        modifier = modifier
            .padding(top = 16.dp, end = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface.copy(alpha = 0.7f))
            .clickable(onClick = onPick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = c.textMid, style = t.label,
    )
}

@Composable
private fun PickSongButton(onPick: () -> Unit, modifier: Modifier) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // The same modifier order as the chip is used: outer bottom margin, clipped accent pill, click
    // handler, then inner padding inside the tappable area.
    Text(
        "Выбрать песню",
        modifier = modifier
            .padding(bottom = 40.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(c.accent)
            .clickable(onClick = onPick)
            .padding(horizontal = 28.dp, vertical = 14.dp),
        color = c.accentOn, style = t.titleM,
    )
}

/**
 * The ARGB literals exceed Int's range as Long values; toInt wraps them to the opaque black and
 * white that Bitmap pixels expect.
 */
private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/** Цвета певцов по номеру слота. */
private val singerPalette = listOf(
    Color(0xFFF5B544),
    Color(0xFF4E9CF5),
    Color(0xFF57D98A),
    Color(0xFFF06292),
)

/**
 * Slots are treated as 1-based: singerId 1 takes the first colour and 4 the last. Ids of 0 or less
 * clamp to the first colour, and ids above 4 clamp to the last, e.g. 7 gives index 6, clamped to
 * 3.
 */
fun singerColor(singerId: Int): Color =
    singerPalette[(singerId - 1).coerceIn(0, singerPalette.size - 1)]
