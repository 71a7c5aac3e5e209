/*
 * Formats times and draws the playback panel: a seek slider, elapsed and total time, and a row of
 * shuffle, previous, play/pause, next and repeat buttons. The only local state is the slider's
 * drag position, which overrides the player position while the user drags and becomes a single
 * onSeek call on release. Every other control just reports its tap, and the tints follow the
 * shuffle and repeat values passed in.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexTokens
import ru.jalrimex.app.ui.theme.JalrimexType

/** «м:сс» (отрицательное время — как 0:00). */
fun fmtTime(ms: Long): String {
    // Negative times clamp to zero and milliseconds are truncated, so 125 999 ms gives 125 s and
    // prints 2:05. Minutes never roll over into hours: 3 725 000 ms prints 62:05.
    val s = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/** Нижняя панель плеера: прогресс с перемоткой, таймкоды, перемешать / назад / play / вперёд / повтор. */
@Composable
fun Transport(
    colors: JalrimexColors,
    type: JalrimexType,
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    /** null — прогресс только показывается. */
    onSeek: ((Long) -> Unit)?,
    modifier: Modifier = Modifier,
    repeat: Boolean = false,
    shuffle: Boolean = false,
    /** Media3 Player.REPEAT_MODE_OFF/ONE/ALL. */
    repeatMode: Int = Player.REPEAT_MODE_OFF,
    onToggleRepeat: (() -> Unit)? = null,
    onToggleShuffle: (() -> Unit)? = null,
) {
    // Пока ползунок тянут, показываем его положение, а не позицию плеера; перемотка — по отпусканию.
    var dragFrac by remember { mutableStateOf<Float?>(null) }
    // A zero or negative duration yields 0 instead of dividing by zero. Otherwise, for example, 30
    // 000 of 120 000 ms gives 0.25, clamped to 0..1 in case the position runs past the end.
    val frac = dragFrac ?: if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Column(modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
        // Dragging only updates dragFrac. On release the fraction becomes one seek, so 0.5 of 200
        // 000 ms seeks to 100 000, and dragFrac is then cleared so the player position drives the
        // slider again. The slider is disabled when onSeek is null or the duration is not
        // positive.
        Slider(
            value = frac,
            onValueChange = { dragFrac = it },
            onValueChangeFinished = {
                dragFrac?.let { f -> onSeek?.invoke((f * durationMs).toLong()) }
                dragFrac = null
            },
            enabled = onSeek != null && durationMs > 0,
            colors = SliderDefaults.colors(
                thumbColor = colors.accent, activeTrackColor = colors.accent,
                inactiveTrackColor = colors.surfaceHi,
            ),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // While dragging, the left time shows the drag target rather than the playing
            // position.
            Text(fmtTime(dragFrac?.let { (it * durationMs).toLong() } ?: positionMs), color = colors.textLow, style = type.label)
            Text(fmtTime(durationMs), color = colors.textLow, style = type.label)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TransportButton(Icons.Filled.Shuffle, "Перемешать", if (shuffle) colors.accent else colors.textLow, onToggleShuffle)
            TransportButton(Icons.Filled.SkipPrevious, "Предыдущий", colors.textHi, onPrev)
            Box(
                Modifier.size(56.dp).clip(CircleShape).background(colors.accent)
                    .clickable(onClick = onPlayPause).semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Пауза" else "Играть",
                    tint = colors.accentOn, modifier = Modifier.size(32.dp),
                )
            }
            TransportButton(Icons.Filled.SkipNext, "Следующий", colors.textHi, onNext)
            // The RepeatOne icon is used only for REPEAT_MODE_ONE. The button is highlighted when
            // the repeat flag is set or when any repeat mode other than off is active.
            TransportButton(
                if (repeatMode == Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat, "Повтор",
                if (repeat || repeatMode != Player.REPEAT_MODE_OFF) colors.accent else colors.textLow, onToggleRepeat,
            )
        }
    }
}

/** Круглая кнопка-иконка; без действия — пустое место того же размера. */
@Composable
private fun TransportButton(icon: ImageVector, label: String, tint: Color, onClick: (() -> Unit)?) {
    // The button is sized to the minimum touch target, so an empty placeholder fills the same slot
    // and SpaceEvenly keeps the other buttons in place.
    val m = Modifier.size(JalrimexTokens.touchMin).clip(CircleShape)
    if (onClick == null) { Box(m); return }
    Box(m.clickable(onClick = onClick).semantics { role = Role.Button }, contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = label, tint = tint)
    }
}
