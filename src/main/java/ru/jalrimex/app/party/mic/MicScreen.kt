package ru.jalrimex.app.party.mic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.party.proto.Denied
import ru.jalrimex.app.party.proto.MicPhase
import ru.jalrimex.app.party.proto.MicUiState
import ru.jalrimex.app.party.proto.SingerInfo
import ru.jalrimex.app.party.stage.singerColor
import ru.jalrimex.app.ui.karaoke.fmtTime
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens

/** Шаг перемотки кнопками хоста. */
private const val SEEK_STEP_MS = 10_000L

/**
 * Пульт поющего: фаза комнаты, певцы с уровнями, свой микрофон и громкость; хосту — плеер
 * сцены и загрузка песни. Результаты песни и баннер «ты теперь хост» — поверх прочего.
 */
@Composable
fun MicScreen(
    state: MicUiState,
    onMuteChange: (Boolean) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onSeekBy: (Long) -> Unit,
    onLoadTrack: () -> Unit,
    onLeave: () -> Unit,
    onDismissResults: () -> Unit,
    onAckHostBanner: () -> Unit,
) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Column(Modifier.fillMaxSize().background(c.bg).systemBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onLeave) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Выйти", tint = c.textMid)
            }
            Column {
                Text(state.roomName.ifEmpty { "Вечеринка" }, color = c.textHi, style = t.titleL)
                val bad = state.phase == MicPhase.DENIED || state.phase == MicPhase.LOST
                Text(phaseText(state), color = if (bad) c.error else c.textMid, style = t.label)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (state.becameHost) Card(accent = true) {
                Text("Теперь ты хост: выбирай песни и управляй плеером сцены", color = c.accentOn, style = t.body)
                Spacer(Modifier.height(10.dp))
                Pill("Понятно", onAckHostBanner, accent = false)
            }

            if (state.results.isNotEmpty()) Card {
                Text("Результаты", color = c.textHi, style = t.titleM)
                Spacer(Modifier.height(8.dp))
                // По очкам по убыванию; без очков — в конце.
                state.results.sortedByDescending { it.score ?: -1 }.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(r.name, color = c.textHi, style = t.body, modifier = Modifier.weight(1f))
                        if (r.title.isNotEmpty()) Text(r.title, color = c.accent, style = t.label)
                        Spacer(Modifier.width(12.dp))
                        Text(r.score?.toString() ?: "—", color = singerColor(r.singerId), style = t.titleM)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Pill("Закрыть", onDismissResults, accent = false)
            }

            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (state.muted) "Микрофон выключен" else "Микрофон включён",
                        color = c.textHi, style = t.titleM, modifier = Modifier.weight(1f))
                    Switch(
                        checked = !state.muted,
                        onCheckedChange = { onMuteChange(!it) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = c.accent,
                            checkedTrackColor = c.accentPressed,
                            uncheckedThumbColor = c.textMid,
                            uncheckedTrackColor = c.surfaceHi,
                        ),
                    )
                }
                Level(if (state.muted) 0f else state.micLevel, c.accent, Modifier.fillMaxWidth())
                Spacer(Modifier.height(14.dp))
                Text("Громкость моего голоса на сцене", color = c.textMid, style = t.label)
                // Ползунок двигается сразу, а сцене уходит итог, когда палец отпущен.
                var vol by remember(state.myGain) { mutableFloatStateOf(state.myGain) }
                Slider(
                    value = vol,
                    onValueChange = { vol = it },
                    onValueChangeFinished = { onVolumeChange(vol) },
                    colors = SliderDefaults.colors(
                        thumbColor = c.accent, activeTrackColor = c.accent, inactiveTrackColor = c.surfaceHi,
                    ),
                )
            }

            if (state.songTitle != null || state.isHost) Card {
                state.songTitle?.let { title ->
                    Text(title, color = c.textHi, style = t.titleM)
                    state.songArtist?.takeIf { it.isNotEmpty() }?.let { Text(it, color = c.textMid, style = t.body) }
                    Spacer(Modifier.height(4.dp))
                    Text("${fmtTime(state.posMs)} / ${fmtTime(state.durationMs)}", color = c.textLow, style = t.label)
                }
                if (state.scoring) Text("Считаем очки…", color = c.accent, style = t.body)
                if (state.isHost) {
                    Spacer(Modifier.height(12.dp))
                    if (state.songTitle != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Pill("−10 с", { onSeekBy(-SEEK_STEP_MS) }, accent = false)
                            Pill(if (state.playing) "Пауза" else "Играть", if (state.playing) onPause else onPlay, accent = false)
                            Pill("+10 с", { onSeekBy(SEEK_STEP_MS) }, accent = false)
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                    Pill("Загрузить песню", onLoadTrack, accent = true, Modifier.fillMaxWidth())
                }
            }
            if (!state.isHost && state.phase == MicPhase.IN_ROOM) {
                Text("Песню выбирает хост", color = c.textMid, style = t.body)
            }

            if (state.singers.isNotEmpty()) Card {
                Text("Певцы ${state.singers.size}", color = c.textMid, style = t.label)
                state.singers.forEach { SingerRow(it, me = it.singerId == state.singerId) }
            }

            Pill("Выйти из комнаты", onLeave, accent = false, Modifier.fillMaxWidth())
        }
    }
}

private fun phaseText(s: MicUiState): String = when (s.phase) {
    MicPhase.IDLE -> "Не подключено"
    MicPhase.CONNECTING -> "Подключаемся к сцене…"
    MicPhase.IN_ROOM -> if (s.isHost) "В комнате · ты хост" else "В комнате"
    MicPhase.DENIED -> "Сцена не пустила: " + when (s.deniedReason) {
        Denied.ROOM_FULL -> "все места заняты"
        Denied.BAD_TOKEN -> "неверный код приглашения"
        Denied.BAD_VERSION -> "другая версия приложения"
        else -> s.deniedReason ?: "без объяснения"
    }
    MicPhase.LOST -> "Связь со сценой потеряна — переподключаемся…"
}

@Composable
private fun SingerRow(info: SingerInfo, me: Boolean) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (me) "${info.name} (ты)" else info.name, color = c.textHi, style = t.body)
        if (info.isHost) Text("хост", color = c.accent, style = t.label)
        if (info.muted) Text("без звука", color = c.textLow, style = t.label)
        Level(info.level, singerColor(info.singerId), Modifier.weight(1f))
    }
}

/** Шкала уровня: дорожка и заливка доли [level]. */
@Composable
private fun Level(level: Float, color: Color, modifier: Modifier) {
    Box(modifier.height(6.dp).background(Jalrimex.colors.surfaceHi, RoundedCornerShape(3.dp))) {
        Box(Modifier.fillMaxWidth(level.coerceIn(0f, 1f)).height(6.dp).background(color, RoundedCornerShape(3.dp)))
    }
}

@Composable
private fun Card(accent: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val c = Jalrimex.colors
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(JalrimexTokens.radiusCard))
            .background(if (accent) c.accent else c.surface)
            .padding(16.dp),
        content = content,
    )
}

@Composable
private fun Pill(text: String, onClick: () -> Unit, accent: Boolean, modifier: Modifier = Modifier) {
    val c = Jalrimex.colors
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(JalrimexTokens.radiusButton))
            .background(if (accent) c.accent else c.surfaceHi)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        color = if (accent) c.accentOn else c.textHi,
        textAlign = TextAlign.Center,
        style = Jalrimex.type.body,
    )
}
