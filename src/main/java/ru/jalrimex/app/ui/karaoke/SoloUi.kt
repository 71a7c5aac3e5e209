/*
 * Compose UI for solo singing: SingPill is a filled-or-outlined toggle whose dot pulses with the
 * microphone level, and SoloResultOverlay is a full-screen summary shown after a song. The overlay
 * counts the score up from zero, then shows a line that depends on the mode, a record and streak
 * line, a tip, and action buttons. scoreLine and soloTip turn the mode and percentages into text.
 * ActionPill repeats SingPill's pill styling for the buttons. All state comes from the caller;
 * these composables only draw it and pass clicks back through the callbacks.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalrimex.app.R
import ru.jalrimex.app.solo.SoloKaraoke
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.golosText

// Общий UI «Спеть самому»: одна большая кнопка «Петь» и итоговое окно после
// песни.

@Composable
fun SingPill(
    singing: Boolean,
    micLevel: Float,              // 0..1 — пульсирует при пении
    onToggle: () -> Unit,
    paused: Boolean = false,
) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // Scale factor from 1 to 1.25, driven by micLevel clamped to 0..1; for example, micLevel 0.6
    // gives 1 + 0.25 × 0.6 = 1.15. It falls back to 1 when paused or not singing, and the 120 ms
    // tween smooths jumpy mic readings.
    val pulse by animateFloatAsState(
        targetValue = if (singing && !paused) 1f + 0.25f * micLevel.coerceIn(0f, 1f) else 1f,
        animationSpec = tween(120),
        label = "singPulse",
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .then(
                if (singing) Modifier.background(c.accent)
                else Modifier.border(1.5.dp, c.accent, RoundedCornerShape(24.dp))
            )
            .clickable(onClick = onToggle)
            .padding(horizontal = 20.dp, vertical = 11.dp),
    ) {
        if (singing) {
            // Dot diameter is 10 dp times pulse, so it ranges from 10 to 12.5 dp; at pulse 1.15 it
            // is 11.5 dp.
            Box(
                Modifier
                    .size((10f * pulse).dp)
                    .background(c.accentOn, CircleShape)
            )
            Spacer(Modifier.width(10.dp))
            // paused only changes this label inside the singing branch; when singing is false, the
            // pill shows "Петь" whatever paused is.
            Text(
                if (paused) "Пауза" else "Поёшь · стоп",
                color = c.accentOn, style = t.titleM,
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_party_mic),
                contentDescription = null,
                tint = c.accent,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text("Петь", color = c.accent, style = t.titleM)
        }
    }
}

@Composable
fun SoloResultOverlay(
    score: Int,
    title: String,
    coveragePct: Int,
    trackTitle: String,
    mode: SoloKaraoke.SoloScoreMode,
    penaltyPct: Int,
    prevBest: Int,
    streak: Int,
    onAgain: () -> Unit,
    onParty: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // displayed starts at 0 and is set to score only in the effect after the first composition, so
    // animateIntAsState counts up from 0 to score over 1400 ms instead of jumping; a later score
    // change animates from the current value.
    var displayed by remember { mutableStateOf(0) }
    LaunchedEffect(score) { displayed = score }
    val animated by animateIntAsState(
        targetValue = displayed,
        animationSpec = tween(1400),
        label = "soloScore",
    )

    Box(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .systemBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(trackTitle, color = c.textMid, style = t.titleM,
                textAlign = TextAlign.Center, maxLines = 2)
            Spacer(Modifier.height(24.dp))
            Text(
                "$animated",
                color = c.accent,
                fontSize = 96.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = golosText,
            )
            Spacer(Modifier.height(4.dp))
            Text(title, color = c.textHi, style = t.titleL)
            Spacer(Modifier.height(6.dp))
            Text(scoreLine(mode, coveragePct), color = c.textLow, style = t.label)
            Spacer(Modifier.height(8.dp))
            // A prevBest of zero or less is treated as no earlier attempt. Example: score 82,
            // prevBest 75 and streak 3 give "Новый рекорд! Было 75  ·  серия 3 дн.". A score equal
            // to prevBest falls to "Твой рекорд", and a streak below 2 adds nothing.
            val recordLine = when {
                prevBest <= 0 -> "Первый заход"
                score > prevBest -> "Новый рекорд! Было $prevBest"
                else -> "Твой рекорд: $prevBest"
            } + (if (streak >= 2) "  ·  серия $streak дн." else "")
            Text(
                recordLine,
                color = if (score > prevBest && prevBest > 0) c.accent else c.textMid,
                style = t.label,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                soloTip(mode, score, coveragePct, penaltyPct),
                color = c.textMid, style = t.body, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(40.dp))
            ActionPill("Спеть ещё раз", filled = true, onClick = onAgain)
            // The invite button appears only when the caller passes onParty.
            if (onParty != null) {
                Spacer(Modifier.height(12.dp))
                ActionPill("Позвать друзей", filled = false, onClick = onParty)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Закрыть", color = c.textLow, style = t.body,
                modifier = Modifier
                    .clickable(onClick = onDismiss)
                    .padding(12.dp),
            )
        }
    }
}

/**
 * The same coveragePct is labelled as a note-hit share, a word-hit share or a share of time sung,
 * depending on the scoring mode.
 */
private fun scoreLine(mode: SoloKaraoke.SoloScoreMode, coveragePct: Int): String =
    when (mode) {
        SoloKaraoke.SoloScoreMode.PITCH -> "В ноту $coveragePct%"
        SoloKaraoke.SoloScoreMode.WORDS -> "В слова $coveragePct%"
        SoloKaraoke.SoloScoreMode.TIME -> "Пел $coveragePct% времени"
    }

/**
 * The first matching rule wins: penalty above 25, then coverage below 45 (tip depends on mode),
 * then score 90 or more. For example, penalty 30 with score 95 still gives the interlude tip, and
 * penalty 10, coverage 40 in WORDS mode gives the "Пой активнее" tip.
 */
private fun soloTip(
    mode: SoloKaraoke.SoloScoreMode,
    score: Int,
    coveragePct: Int,
    penaltyPct: Int,
): String = when {
    penaltyPct > 25 -> "Не пой в проигрышах — вступай ровно со словами"
    coveragePct < 45 -> when (mode) {
        SoloKaraoke.SoloScoreMode.PITCH -> "Целься точнее в ноты — тяни звук вместе с мелодией"
        SoloKaraoke.SoloScoreMode.WORDS -> "Пой активнее — попадай в слова вовремя"
        SoloKaraoke.SoloScoreMode.TIME -> "Пой больше — почти всю песню ты молчал"
    }
    score >= 90 -> "Чисто! Так и держи"
    else -> "Уже здорово — ещё немного и в точку"
}

@Composable
private fun ActionPill(label: String, filled: Boolean, onClick: () -> Unit) {
    val c = Jalrimex.colors
    Text(
        label,
        style = Jalrimex.type.titleM,
        color = if (filled) c.accentOn else c.accent,
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .then(
                if (filled) Modifier.background(c.accent)
                else Modifier.border(1.5.dp, c.accent, RoundedCornerShape(24.dp))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 32.dp, vertical = 14.dp),
    )
}
