/*
 * Draws a TV-sized karaoke view of a stage song: a cover-art backdrop decoded off the main thread,
 * then either a title placeholder when there are no lyric lines or a scrolling lyric list. The
 * list turns the raw position into a smoothed one, picks the current line from it and keeps that
 * line centred. It measures how far singing has got through the line, taking the line's end as the
 * next timed line or the track duration. Taps on other timed lines seek to them, and a countdown
 * chip can seek over long gaps.
 */
package ru.jalrimex.app.party.stage

import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.data.SyncTier
import ru.jalrimex.app.data.syncTierOf
import ru.jalrimex.app.party.proto.StageSong
import ru.jalrimex.app.ui.karaoke.centerOnCurrent
import ru.jalrimex.app.ui.karaoke.currentLineIndex
import ru.jalrimex.app.ui.karaoke.karaokeColored
import ru.jalrimex.app.ui.karaoke.rememberSmoothPosition
import ru.jalrimex.app.ui.karaoke.stripMarkers
import ru.jalrimex.app.ui.karaoke.sungFraction
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens
import ru.jalrimex.app.ui.theme.golosText

/** Крупные размеры — для читаемости с дивана. */
private val tvLyricCurrent = TextStyle(fontSize = 42.sp, fontWeight = FontWeight.W700, fontFamily = golosText, lineHeight = 52.sp)
/**
 * Used for every non-current original, whether near or far; distance only changes alpha in
 * TvLyricBlock.
 */
private val tvLyricNear = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.W500, fontFamily = golosText, lineHeight = 34.sp)
/**
 * Shared by the translation under the current line and under the other lines.
 */
private val tvTranslation = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.W400, fontFamily = golosText, lineHeight = 30.sp)


/**
 * Караоке-экран сцены для TV: фон из обложки и текст песни с прокруткой к текущей строке
 * и караоке-заливкой. Без текста показывается заглушка с названием трека.
 */
@Composable
fun StageKaraokeScreen(
    song: StageSong,
    posMs: Long,
    playing: Boolean = true,
    /** Тап по строке — перемотка к ней; null — только просмотр, тапы отключены. */
    onSeekTo: ((Long) -> Unit)? = null,
) {
    val c = Jalrimex.colors
    Box(Modifier.fillMaxSize().background(c.bg)) {
        // Drawn first so the lyrics or placeholder paint over the backdrop.
        TvArtBackdrop(song.artJpegB64, c.bg)
        // A null doc and a doc with no lines both lead to the placeholder.
        val lines = song.doc?.lines.orEmpty()
        if (lines.isEmpty()) NoLyrics(song) else TvLyrics(
            lines,
            song.doc?.let { syncTierOf(it) } ?: SyncTier.PRIMERNO,
            posMs, playing, song.durationMs, onSeekTo,
        )
    }
}

@Composable
private fun NoLyrics(song: StageSong) {
    val c = Jalrimex.colors; val t = Jalrimex.type
    Column(
        Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("${song.title} — ${song.artist}", style = t.titleL, color = c.textHi, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text("Поём без текста", style = t.body, color = c.textMid)
    }
}

@Composable
private fun TvLyrics(
    lines: List<LyricLine>, tier: SyncTier, rawPosMs: Long, playing: Boolean, durationMs: Long,
    onSeekTo: ((Long) -> Unit)?,
) {
    val c = Jalrimex.colors; val t = Jalrimex.type
    // Сглаженная позиция воспроизведения — прокрутка и заливка обновляются каждый кадр.
    val smoothPos by rememberSmoothPosition(rawPosMs, playing)
    // smoothPos changes every frame, so this lookup reruns per frame. idx can be negative; the
    // lines below handle that through getOrNull and the idx < 0 check.
    val idx = remember(lines, smoothPos) { currentLineIndex(lines, smoothPos) }
    val listState = rememberLazyListState()

    // Keyed on idx alone, so the list recentres only when the current line changes, not on every
    // position tick.
    LaunchedEffect(idx) { centerOnCurrent(listState, idx, animate = true) }

    // Тап по строке просит прокрутить к ней; после прокрутки запрос сбрасывается.
    val scrollReqIdx = remember { mutableStateOf(-1) }
    // After a scroll the request goes back to -1, so tapping the same line again changes the key
    // and starts the effect anew.
    val reqIdx = scrollReqIdx.value
    LaunchedEffect(reqIdx) {
        if (reqIdx >= 0) { centerOnCurrent(listState, reqIdx, animate = true); scrollReqIdx.value = -1 }
    }
    // Конец текущего отрезка: время следующей строки с меткой, иначе длительность трека.
    val upNextEnd = remember(lines, idx, durationMs) {
        ((idx + 1) until lines.size).firstNotNullOfOrNull { lines[it].t } ?: durationMs
    }
    // With no current line, getOrNull yields null and the fill is 0.
    val lineFrac = lines.getOrNull(idx)?.let { sungFraction(it, smoothPos, upNextEnd) } ?: 0f
    // Большой вертикальный отступ, чтобы крайние строки тоже могли встать по центру экрана.
    Box(Modifier.fillMaxSize()) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 48.dp),
        state = listState,
        contentPadding = PaddingValues(vertical = 320.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Lines within two of idx count as near. PRIMERNO-tier text is filled with textHi instead
        // of the accent colour.
        itemsIndexed(lines) { i, line ->
            TvLyricBlock(line, i == idx, near = kotlin.math.abs(i - idx) <= 2,
                lineFrac, if (tier == SyncTier.PRIMERNO) c.textHi else c.accent,
                onTap = onSeekTo?.let { cb -> line.t?.let { lineT -> { scrollReqIdx.value = i; cb(lineT) } } }.takeIf {
                    // takeIf nulls the handler for the current line only.
                    i != idx  // текущая строка не тапается
                })
        }
    }
    // Отсчёт до следующей строки; тап по плашке перематывает к ней.
    val secondsToNext = ((upNextEnd - smoothPos) / 1000).toInt() + 1
    // Плашка показывается, только когда текущая строка уже допета.
    if (upNextEnd - smoothPos > 1200 && secondsToNext <= 90 && (idx < 0 || lineFrac >= 1f)) Text(
        "Поём через " + secondsToNext + "…",
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp)
            .clip(RoundedCornerShape(JalrimexTokens.radiusButton)).background(c.surfaceHi)
            .let { m -> onSeekTo?.let { cb -> m.clickable { cb(upNextEnd) } } ?: m }
            .padding(horizontal = 18.dp, vertical = 10.dp),
        style = t.titleM, color = c.accent,
    )
    }
}

/** Строка текста: текущая — с караоке-заливкой и переводом; остальные — приглушённые оригинал и перевод. */
@Composable private fun TvLyricBlock(
    line: LyricLine, current: Boolean, near: Boolean, fillFrac: Float, sungColor: Color,
    onTap: (() -> Unit)? = null,
) {
    val c = Jalrimex.colors
    val hasTr = !line.tr.isNullOrBlank(); val hasOrig = line.orig.isNotBlank()
    // Three alpha tiers: current 1, near 0.45, the rest 0.18, faded over 260 ms.
    val targetAlpha = if (current) 1f else if (near) 0.45f else 0.18f
    val alpha by animateFloatAsState(targetAlpha, tween(260), label = "tvLineAlpha")
    val scale by animateFloatAsState(if (current) 1f else 0.94f, tween(260), label = "tvLineScale")
    // The padding sits after the layer, so it scales and fades with the text and falls inside the
    // tappable area.
    val rowMod = Modifier.fillMaxWidth().let { m -> onTap?.let { m.clickable(onClick = it) } ?: m }
        .graphicsLayer { scaleX = scale; scaleY = scale; this.alpha = alpha }
        .padding(vertical = 11.dp)
    Column(rowMod, horizontalAlignment = Alignment.CenterHorizontally) {
        when {
            // Only the original gets the karaoke fill; its translation is drawn plain in textHi.
            current && hasOrig -> {
                val orig = karaokeColored(stripMarkers(line.orig), fillFrac, sungColor, c.textMid)
                Text(orig, style = tvLyricCurrent, textAlign = TextAlign.Center)
                if (hasTr) { Spacer(Modifier.height(6.dp)); Text(stripMarkers(line.tr!!), color = c.textHi, style = tvTranslation, textAlign = TextAlign.Center) }
            }
            // If the translation is null or blank too, an empty string is filled.
            current -> { // текущая без оригинала — заливка по переводу
                val tr = karaokeColored(stripMarkers(line.tr.orEmpty()), fillFrac, sungColor, c.textMid)
                Text(tr, style = tvLyricCurrent, textAlign = TextAlign.Center)
            }
            else -> { // остальные — оригинал и перевод
                if (hasOrig) Text(stripMarkers(line.orig), color = c.textMid, style = tvLyricNear, textAlign = TextAlign.Center)
                if (hasTr) { Spacer(Modifier.height(6.dp)); Text(stripMarkers(line.tr!!), color = c.textLow, style = tvTranslation, textAlign = TextAlign.Center) }
            }
        }
    }
}

/**
 * Фон из обложки трека: приглушённое изображение (с размытием на Android 12+)
 * под вертикальным градиентом цвета фона.
 */
@Composable
fun TvArtBackdrop(artJpegB64: String?, bg: Color) {
    // Keyed on the string, so new art resets this to null and no stale image is shown while the
    // new one decodes.
    var art by remember(artJpegB64) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(artJpegB64) {
        art = artJpegB64?.let {
            withContext(Dispatchers.IO) {   // декодирование вне главного потока
                // Bad base64 throws and is caught here, and undecodable bytes make decodeByteArray
                // return null; either way art stays null.
                runCatching {
                    val bytes = Base64.decode(it, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
            }
        }
    }
    // With no art, nothing is drawn here, gradient included, and the parent's bg colour shows
    // through.
    val img = art ?: return
    Image(
        bitmap = img, contentDescription = null,
        modifier = Modifier.fillMaxSize().tvBlur().alpha(0.35f),
        contentScale = ContentScale.Crop,
    )
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(bg.copy(alpha = 0.92f), bg.copy(alpha = 0.45f), bg.copy(alpha = 0.92f)))
        )
    )
}

/** Modifier.blur работает только начиная с Android 12 (API 31); ниже — без размытия. */
private fun Modifier.tvBlur(): Modifier =
    if (Build.VERSION.SDK_INT >= 31) blur(60.dp) else this
