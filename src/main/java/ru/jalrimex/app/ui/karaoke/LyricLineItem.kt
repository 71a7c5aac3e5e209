/*
 * Draws one lyric line in a lazy list. It shows the original text, the translation or both,
 * depending on the mode. Every line but the current one fades, and a tap seeks playback to a
 * position estimated from the line's place in the list. Only the current line gets a small
 * progress bar, filled to linePos.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexTokens
import ru.jalrimex.app.ui.theme.JalrimexType

@Composable
fun LazyItemScope.LyricLineItem(
    index: Int,
    items: List<LyricLine>,
    mode: LyricsMode,
    currentIndex: Int,
    onSeekTo: ((Long) -> Unit)?,
    durationMs: Long,
    lines: List<LyricLine>,
    type: JalrimexType,
    colors: JalrimexColors,
    linePos: Float,
) {
    val line = items[index]
    val noTranslation = line.tr.isNullOrBlank()
    // ORIGINAL mode never shows a translation; other modes show it only when tr is non-blank.
    val showTr = mode != LyricsMode.ORIGINAL && !line.tr.isNullOrBlank()
    // In TRANSLATION mode the original appears only as a fallback when the translation is null or
    // blank, so a line with both texts blank renders no text.
    val origShown = when (mode) {
        LyricsMode.TRANSLATION -> noTranslation && line.orig.isNotBlank()
        else -> line.orig.isNotBlank()
    }
    // With currentIndex below zero every line stays fully opaque; otherwise non-current lines fade
    // to 0.55 over 260 ms.
    val isCurrent = index == currentIndex
    // все строки, кроме текущей, приглушены
    val textAlpha by animateFloatAsState(
        targetValue = if (isCurrent || currentIndex < 0) 1f else 0.55f,
        animationSpec = tween(260),
        label = "textAlpha",
    )
    // Clicking is disabled without a callback or with zero duration, and alpha is applied last so
    // it also dims the progress bar.
    val rowMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(JalrimexTokens.radiusCard))
        .clickable(
            enabled = onSeekTo != null && durationMs > 0L,
            // позиция = index/N * durationMs
            onClick = remember(onSeekTo, index, lines, durationMs) {
                // Divides by lines.size, not items.size: index 3 of 10 lines at 200000 ms seeks to
                // 60000.
                SeekToLineAction(onSeekTo, index, lines, durationMs)
            },
        )
        .alpha(textAlpha)
    Column(
        modifier = rowMod,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (origShown) {
            Text(
                line.orig.stripMarkers(),
                color = colors.textHi,
                textAlign = TextAlign.Center,
                style = type.lyricNear,
            )
        }
        if (showTr) {
            // The !! holds because showTr is true only for a non-blank tr.
            val trText = line.tr!!.stripMarkers()
            // Beside the original, the translation takes the secondary color and style; shown
            // alone it looks like a primary line.
            Text(
                trText,
                color = if (origShown) colors.textMid else colors.textHi,
                textAlign = TextAlign.Center,
                style = if (origShown) type.original else type.lyricNear,
            )
        }
        // approx-полоса мини-прогресса строки
        if (isCurrent) {
            Box(Modifier.height(6.dp))
            // The inner bar fills linePos of a half-width track, so 0.4 covers 20% of the row.
            Box(
                Modifier
                    .fillMaxWidth(0.5f)
                    .height(2.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(colors.surfaceHi),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(linePos)
                        .height(2.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(colors.textMid),
                )
            }
        }
    }
}
