/*
 * Draws a per-track bottom sheet over a dimmed scrim. It offers tempo and pitch steppers, a
 * vocal-cancel toggle, and lyric actions whose choice depends on the MenuLyricState passed in. It
 * holds no track data of its own: speed, pitch, offset and language arrive as parameters, every
 * change goes out through a callback, and the display only updates when the caller passes the new
 * value back. The only local state is a short-lived flag that arms the destructive reset row. Rows
 * that leave the sheet call onClose first and then their action callback, and small private
 * composables give the stepper, action and header rows a shared layout.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexTokens

/**
 * Every value shown here is read from parameters, so a tap changes nothing on screen until the
 * caller recomposes with the updated value. Passing null for onExportLrc removes the share row
 * entirely.
 */
@Composable
fun TrackMenuSheet(
    title: String,
    artist: String,
    state: MenuLyricState,
    lang: AlignLang,
    online: Boolean,
    offsetMs: Long,
    onNudgeOffset: (Long) -> Unit,
    onClearOffset: () -> Unit,
    onExportLrc: (() -> Unit)?,
    speed: Float,
    onSetSpeed: (Float) -> Unit,
    pitchSemitones: Int,
    onSetPitch: (Int) -> Unit,
    vocalCancel: Boolean,
    onToggleVocalCancel: () -> Unit,
    onEditLyrics: () -> Unit,
    onImportLrc: () -> Unit,
    onPickLang: (AlignLang) -> Unit,
    onReAlign: (String?) -> Unit,
    onMakeKaraoke: (String?) -> Unit,
    onUpdateText: () -> Unit,
    onReset: () -> Unit,
    onCancelAlign: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = Jalrimex.colors
    val type = Jalrimex.type
    // This flag is the first step of the two-tap reset. It survives recomposition but is lost when
    // the sheet leaves composition, so reopening the sheet always starts disarmed.
    var confirmReset by remember { mutableStateOf(false) }
    // The reset confirmation expires on its own after a few seconds.
    LaunchedEffect(confirmReset) {
        if (confirmReset) {
            delay(4_000)
            confirmReset = false
        }
    }
    // While the sheet is composed, the system back gesture closes the sheet instead of reaching
    // the screen underneath.
    BackHandler { onClose() }

    // The full-screen layer closes the sheet on any tap outside the panel, with no ripple because
    // indication is null. BottomCenter pins the panel to the bottom edge.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.scrim)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The panel's own clickable has an empty handler, which consumes taps inside the panel so
        // they do not fall through to the scrim's close handler. Clip is applied before
        // background, so the surface is painted with only the top corners rounded.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(
                        RoundedCornerShape(
                            topStart = JalrimexTokens.radiusCard,
                            topEnd = JalrimexTokens.radiusCard,
                        ),
                    )
                    .background(colors.surface)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    )
                    .padding(bottom = 20.dp),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = title,
                    style = type.titleM,
                    color = colors.textHi,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // This single line joins the artist with the state text from stateLabel, and it is
                // ellipsized when it is too long.
                Text(
                    text = "$artist · ${stateLabel(state)}",
                    style = type.label,
                    color = colors.textLow,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            SectionHeader("Звук")
            // The one-decimal format uses the default locale, so the separator may be a comma; a
            // speed of 0.9 is shown as ×0.9 or ×0,9.
            val speedLabel = "×%.1f".format(speed)
            // Tempo moves in steps of 0.1 and is clamped to 0.5..1.5. From 1.45, plus gives 1.55,
            // which is clamped to 1.5; from 0.5, minus stays at 0.5. The value is highlighted, and
            // the reset link appears, whenever speed is not exactly 1.0.
            StepperRow(
                label = "Темп",
                value = speedLabel,
                active = speed != 1.0f,
                onMinus = { onSetSpeed((speed - 0.1f).coerceAtLeast(0.5f)) },
                onPlus = { onSetSpeed((speed + 0.1f).coerceAtMost(1.5f)) },
                onReset = { onSetSpeed(1.0f) },
            )
            // Only positive values need an explicit plus, because negative numbers carry their own
            // minus: 3 becomes "+3 полут." and -2 becomes "-2 полут.".
            val pitchLabel = when {
                pitchSemitones == 0 -> "0"
                pitchSemitones > 0 -> "+$pitchSemitones полут."
                else -> "$pitchSemitones полут."
            }
            // Each tap shifts pitch by one semitone in either direction; no bounds are applied in
            // this composable.
            StepperRow(
                label = "Тональность",
                value = pitchLabel,
                active = pitchSemitones != 0,
                onMinus = { onSetPitch(pitchSemitones - 1) },
                onPlus = { onSetPitch(pitchSemitones + 1) },
                onReset = { onSetPitch(0) },
            )
            // The label reflects the current vocalCancel value. The tap does not close the sheet,
            // so the row switches text once the caller flips the flag.
            MenuRow(
                label = if (vocalCancel) "Вокал приглушён ✓" else "Приглушить вокал",
                subtitle = "Караоке-минус на стерео-треке",
                onClick = onToggleVocalCancel,
            )

            Divider()
            SectionHeader("Текст")
            // The offset nudge applies to timed karaoke lyrics, so it is shown only in the KARAOKE
            // state.
            if (state == MenuLyricState.KARAOKE) {
                OffsetRow(offsetMs, onNudgeOffset, onClearOffset)
            }
            // The branches cover all five states and choose the primary lyric action. Every state
            // except ALIGNING also gets the language chip, while ALIGNING offers only
            // cancellation.
            when (state) {
                MenuLyricState.KARAOKE -> {
                    // Picking a language also disarms a pending reset confirmation, in addition to
                    // reporting the new language.
                    LangChip(lang, onPick = { confirmReset = false; onPickLang(it) })
                    // The sheet closes first, then re-alignment is requested with the language
                    // code currently shown on the chip.
                    MenuRow(
                        label = "Переделать караоке",
                        subtitle = "Слова едут по музыке? Собрать заново",
                        onClick = {
                            onClose()
                            onReAlign(lang.code)
                        },
                    )
                }
                // The cancel row is drawn in the danger color and stops the alignment in progress
                // after closing the sheet.
                MenuLyricState.ALIGNING ->
                    MenuRow(
                        label = "Отменить",
                        subtitle = "Не собирать караоке для этого трека",
                        danger = true,
                        onClick = {
                            onClose()
                            onCancelAlign()
                        },
                    )
                MenuLyricState.NONE -> {
                    LangChip(lang, onPick = { confirmReset = false; onPickLang(it) })
                    MenuRow(
                        label = "Сделать караоке",
                        subtitle = "Собрать караоке из этого трека",
                        onClick = {
                            onClose()
                            onMakeKaraoke(lang.code)
                        },
                    )
                }
                MenuLyricState.TEXT, MenuLyricState.TRANSLATED -> {
                    LangChip(lang, onPick = { confirmReset = false; onPickLang(it) })
                    MenuRow(
                        label = "Сделать караоке",
                        subtitle = "Слова будут подсвечиваться в такт",
                        onClick = {
                            onClose()
                            onMakeKaraoke(lang.code)
                        },
                    )
                }
            }
            // The update-text row appears only in states without finished or running karaoke.
            if (state == MenuLyricState.TEXT || state == MenuLyricState.TRANSLATED || state == MenuLyricState.NONE) {
                MenuRow(
                    label = "Обновить текст",
                    subtitle = "Проверить, не появился ли текст лучше",
                    onClick = {
                        onClose()
                        onUpdateText()
                    },
                )
            }
            // Editing and importing lyrics are hidden while alignment is running.
            if (state != MenuLyricState.ALIGNING) {
                MenuRow(
                    label = "Вставить свой текст",
                    subtitle = "Свой текст или .lrc-разметка",
                    onClick = {
                        onClose()
                        onEditLyrics()
                    },
                )
                MenuRow(
                    label = "Импорт .lrc из файла",
                    onClick = {
                        onClose()
                        onImportLrc()
                    },
                )
            }
            // The smart cast lets onExportLrc be invoked directly inside this block; the row
            // exists only when the caller supplies an export action.
            if (onExportLrc != null) {
                MenuRow(
                    label = "Поделиться .lrc",
                    subtitle = "Текст с таймкодами — в другой плеер",
                    onClick = {
                        onClose()
                        onExportLrc()
                    },
                )
            }

            // Reset has three forms. Offline, a disabled row does nothing. Online, the first tap
            // arms confirmReset, and a second tap within four seconds closes the sheet and calls
            // onReset. If the connection drops while armed, the disabled row is shown and the flag
            // still expires on its own.
            if (state != MenuLyricState.ALIGNING) {
                if (!online) {
                    MenuRow(
                        label = "Сбросить текст трека",
                        subtitle = "Недоступно без интернета",
                        danger = true,
                        enabled = false,
                        onClick = {},
                    )
                } else if (confirmReset) {
                    MenuRow(
                        label = "Точно сбросить? Нажмите ещё раз",
                        subtitle = "Удалит ваш текст и караоке безвозвратно",
                        danger = true,
                        onClick = {
                            onClose()
                            onReset()
                        },
                    )
                } else {
                    MenuRow(
                        label = "Сбросить текст трека",
                        subtitle = "Забыть мой текст и начать заново",
                        danger = true,
                        onClick = { confirmReset = true },
                    )
                }
            }
        }
    }
}

/**
 * The when supplies the function's value and has no else branch, so any new MenuLyricState case
 * must be handled here before the code compiles.
 */
private fun stateLabel(s: MenuLyricState): String =
    when (s) {
        MenuLyricState.KARAOKE -> "караоке"
        MenuLyricState.ALIGNING -> "собираем караоке…"
        MenuLyricState.NONE -> "текста нет"
        MenuLyricState.TEXT -> "есть текст"
        MenuLyricState.TRANSLATED -> "текст + перевод"
    }

/**
 * Shows the current lyric timing offset, with buttons that nudge it and an optional reset link.
 */
@Composable
private fun OffsetRow(
    offsetMs: Long,
    onNudge: (Long) -> Unit,
    onClear: () -> Unit,
) {
    val colors = Jalrimex.colors
    val type = Jalrimex.type
    val label =
        when {
            offsetMs == 0L -> "0,0 с"
            // Milliseconds are converted to seconds with one decimal in the default locale: 200
            // gives "+0.2" and -400 gives "-0.4", the minus coming from the number itself. The
            // zero branch is a fixed literal and does not go through format.
            offsetMs > 0 -> "текст позже +%.1f с".format(offsetMs / 1000.0)
            else -> "текст раньше %.1f с".format(offsetMs / 1000.0)
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "Подстроить текст", style = type.titleM, color = colors.textHi)
            Text(
                text = label,
                style = type.label,
                color = if (offsetMs != 0L) colors.accent else colors.textLow,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Each tap reports a fixed ±200 ms delta, not a new absolute value. Five plus taps from
        // zero, once the caller has accumulated them, show +1.0.
        NudgeBtn("−", colors) { onNudge(-200) }
        Spacer(Modifier.width(8.dp))
        NudgeBtn("+", colors) { onNudge(200) }
        // The reset link is shown only when there is a nonzero offset to clear.
        if (offsetMs != 0L) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = "сброс",
                style = type.label,
                color = colors.textLow,
                modifier =
                    Modifier
                        .clickable(onClick = onClear)
                        .semantics { role = Role.Button }
                        .padding(8.dp),
            )
        }
    }
}

/**
 * A generic label-and-value row with minus and plus buttons. The active flag alone decides the
 * accent color of the value and whether the reset link is shown.
 */
@Composable
private fun StepperRow(
    label: String,
    value: String,
    active: Boolean,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onReset: () -> Unit,
) {
    val colors = Jalrimex.colors
    val type = Jalrimex.type
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, style = type.titleM, color = colors.textHi)
            Text(
                text = value,
                style = type.label,
                color = if (active) colors.accent else colors.textLow,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        NudgeBtn("−", colors, onMinus)
        Spacer(Modifier.width(8.dp))
        NudgeBtn("+", colors, onPlus)
        if (active) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = "сброс",
                style = type.label,
                color = colors.textLow,
                modifier =
                    Modifier
                        .clickable(onClick = onReset)
                        .semantics { role = Role.Button }
                        .padding(8.dp),
            )
        }
    }
}

/**
 * A 40 dp square button. Clipping before the background keeps the fill rounded, and the Button
 * role lets accessibility services announce it as a control.
 */
@Composable
private fun NudgeBtn(
    sym: String,
    colors: JalrimexColors,
    onClick: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier =
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(JalrimexTokens.radiusButton))
                .background(colors.surfaceHi)
                .clickable(onClick = onClick)
                .semantics { role = Role.Button },
    ) {
        Text(text = sym, style = Jalrimex.type.titleL, color = colors.textHi)
    }
}

/**
 * Uppercases the label with Kotlin's locale-invariant uppercase() and draws it in the low-emphasis
 * label style.
 */
@Composable
private fun SectionHeader(label: String) {
    Text(
        text = label.uppercase(),
        style = Jalrimex.type.label,
        color = Jalrimex.colors.textLow,
        modifier = Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 2.dp),
    )
}

/**
 * When enabled is false, the click is blocked and the label turns grey; this takes precedence over
 * the danger color. Rows without a subtitle get more vertical padding, 15 dp instead of 12 dp, to
 * make up for the missing second line.
 */
@Composable
private fun MenuRow(
    label: String,
    subtitle: String? = null,
    danger: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Jalrimex.colors
    val type = Jalrimex.type
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .semantics { role = Role.Button }
                .padding(
                    horizontal = 20.dp,
                    vertical = if (subtitle != null) 12.dp else 15.dp,
                ),
    ) {
        Text(
            text = label,
            style = type.titleM,
            color =
                when {
                    !enabled -> colors.textLow
                    danger -> colors.error
                    else -> colors.textHi
                },
        )
        if (subtitle != null) {
            Text(
                text = subtitle,
                style = type.label,
                color = colors.textLow,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun Divider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .padding(horizontal = 20.dp)
                .background(Jalrimex.colors.divider),
    )
}

/**
 * Unlike the other helpers, this chip is public. It shows the current language and reports the
 * next one on each tap.
 */
@Composable
fun LangChip(
    current: AlignLang,
    onPick: (AlignLang) -> Unit,
) {
    val colors = Jalrimex.colors
    val type = Jalrimex.type
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "Язык песни:", style = type.label, color = colors.textLow)
        Spacer(Modifier.width(10.dp))
        // The chip steps through AlignLang in declaration order. With three entries, for example,
        // ordinal 2 wraps to (2 + 1) % 3 = 0, the first entry.
        Text(
            text = current.label,
            style = type.label,
            color = colors.accent,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(JalrimexTokens.radiusButton))
                    .background(colors.surfaceHi)
                    .clickable {
                        // Cycle to the next language, wrapping around.
                        onPick(AlignLang.entries[(current.ordinal + 1) % AlignLang.entries.size])
                    }
                    .semantics { role = Role.Button }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "укажите, если слова не совпадают",
            style = type.label,
            color = colors.textLow,
        )
    }
}
