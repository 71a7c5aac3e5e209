/*
 * Draws a playback control whose state belongs to the caller: it reads position, duration and the
 * playing flag, and reports user intent only through onPlayPause and onSeekTo. The progress fill
 * and the tap-to-seek strip both map milliseconds to a 0..1 share of the bar width. Nothing is
 * remembered between recompositions, so the bar moves only when the caller passes a new posMs.
 */
package ru.jalrimex.app.party

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import ru.jalrimex.app.ui.karaoke.fmtTime
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens

/** Прогресс-бар + таймкоды + крупная центральная кнопка play/pause. */
@Composable
fun StageTransport(
    posMs: Long,
    durationMs: Long,
    playing: Boolean,
    onPlayPause: () -> Unit,
    onSeekTo: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Jalrimex.colors
    val type = Jalrimex.type
    // Share of the bar to fill. For example, 30000 of 120000 ms gives 0.25. The value is clamped
    // so a position past the end cannot overflow the track, and a zero or negative duration gives
    // an empty bar instead of dividing by zero.
    val fraction = if (durationMs > 0) (posMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .background(
                colors.surface.copy(alpha = 0.75f),
                RoundedCornerShape(JalrimexTokens.radiusCard),
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // A 20 dp hit area around the 4 dp track makes the bar easier to tap, and both track
        // layers are stacked at its start.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .pointerInput(durationMs) {
                    // Keyed on durationMs, so the handler restarts with the current duration
                    // whenever it changes.
                    detectTapGestures { offset ->
                        if (durationMs > 0) {
                            // Tap position as a share of the strip width. For example, x = 150 on
                            // 600 px gives 0.25, which seeks to 30000 ms for a 120000 ms track.
                            // Taps are ignored while the duration is not positive.
                            val frac = offset.x / size.width
                            onSeekTo((frac * durationMs).toLong())
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Full-width track drawn first, so the accent fill from the next box paints over it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(colors.surfaceHi, RoundedCornerShape(2.dp)),
            )
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(4.dp)
                    .background(colors.accent, RoundedCornerShape(2.dp)),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(fmtTime(posMs), color = colors.textLow, style = type.label)
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(colors.accent, CircleShape)
                    .clickable(onClick = onPlayPause),
                contentAlignment = Alignment.Center,
            ) {
                // While playing, two 4 dp bars set 4 dp apart draw a pause sign, which carries no
                // content description.
                if (playing) {
                    Row(horizontalArrangement = Arrangement.Start) {
                        Box(Modifier.size(4.dp, 16.dp).background(colors.accentOn, RoundedCornerShape(2.dp)))
                        Spacer(Modifier.width(4.dp))
                        Box(Modifier.size(4.dp, 16.dp).background(colors.accentOn, RoundedCornerShape(2.dp)))
                    }
                } else {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = "Играть",
                        modifier = Modifier.size(24.dp),
                        tint = colors.accentOn,
                    )
                }
            }
            // Total length sits on the right, opposite the elapsed time, because of SpaceBetween.
            Text(fmtTime(durationMs), color = colors.textLow, style = type.label)
        }
    }
}
