/*
 * Renders one lyric line as a clickable, centred column: a main text, an optional translation
 * beneath it and optional footnote tags. The mode decides which texts are visible, while the line
 * state decides size, fill colouring and fade. Taps on the line and taps on each tag go out
 * through separate callbacks.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.data.LyricLine
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexTokens
import ru.jalrimex.app.ui.theme.JalrimexType

/**
 * Строка караоке: главный текст (оригинал; в режиме перевода — перевод) и под ним перевод.
 * Текущая строка крупнее и заливается цветом [tierColor] на долю [fill]; соседние приглушены,
 * дальние — сильнее. Ключи сносок — тапаемые метки под переводом.
 */
@Composable
internal fun LyricBlock(
    colors: JalrimexColors,
    type: JalrimexType,
    line: LyricLine,
    mode: LyricsMode,
    state: LineState,
    fill: Float,
    tierColor: Color,
    noteKeys: List<String>,
    onClick: () -> Unit,
    onNoteClick: (String) -> Unit,
) {
    // Footnote markers are stripped from both texts before display; the keys themselves arrive
    // separately in noteKeys.
    val orig = line.orig.stripMarkers()
    val tr = line.tr.orEmpty().stripMarkers()
    // Как в LyricLineItem: ORIGINAL без перевода; в TRANSLATION оригинал — только когда перевода нет.
    val showTr = mode != LyricsMode.ORIGINAL && tr.isNotBlank()
    // Both flags can be true only in BILINGUAL, because in TRANSLATION the original shows only
    // when the translation is blank. For example, tr = "" falls back to the original instead of
    // showing an empty line.
    val showOrig = orig.isNotBlank() && (mode != LyricsMode.TRANSLATION || tr.isBlank())
    val current = state == LineState.CURRENT
    // Opacity eases over 260 ms to 1, 0.6 or 0.3 as the line becomes current, near or far.
    val alpha by animateFloatAsState(
        when (state) { LineState.CURRENT -> 1f; LineState.NEAR -> 0.6f; LineState.FAR -> 0.3f },
        tween(260), label = "lineAlpha",
    )
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(JalrimexTokens.radiusCard))
            .clickable(onClick = onClick).alpha(alpha).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showOrig || showTr) {
            val main = if (showOrig) orig else tr
            val style = if (current) type.lyricCurrent else type.lyricNear
            // Only the current line gets the karaoke fill. With main = "Hello" and fill 0.4,
            // round(5 × 0.4) = 2 characters take tierColor and the rest take textMid.
            if (current) Text(karaokeColored(main, fill, tierColor, colors.textMid), style = style, textAlign = TextAlign.Center)
            else Text(main, color = colors.textHi, style = style, textAlign = TextAlign.Center)
        }
        if (showOrig && showTr) {
            Text(tr, color = colors.textMid, style = type.original, textAlign = TextAlign.Center)
        }
        // Tags appear only alongside a visible translation, so ORIGINAL mode hides them even when
        // keys exist. Each tag passes its own key to onNoteClick.
        if (showTr && noteKeys.isNotEmpty()) Row {
            noteKeys.forEach { k ->
                Text(
                    "[$k]", color = colors.accent, style = type.label,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onNoteClick(k) }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
    }
}
