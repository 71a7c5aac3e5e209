/*
 * Shows the screen where the user picks whether this device hosts the party stage or joins another
 * device's stage as a microphone. It keeps no state: the back arrow and each card only call the
 * callback the caller passed in, so navigation is decided outside. PartyEntryScreen lays out a
 * header row and two RoleCard entries, and RoleCard picks its colours from the accent flag.
 */
package ru.jalrimex.app.party

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens

/**
 * Выбор роли устройства: собрать сцену вечеринки здесь или подключиться
 * микрофоном к сцене, уже запущенной на другом устройстве.
 */
@Composable
fun PartyEntryScreen(
    onHostHere: () -> Unit,
    onJoinAsMic: () -> Unit,
    onBack: () -> Unit,
) {
    val c = Jalrimex.colors
    val t = Jalrimex.type

    // The background is applied before systemBarsPadding, so the colour fills the area behind the
    // system bars while the content stays inset from them.
    Column(Modifier.fillMaxSize().background(c.bg).systemBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                // The string is the icon's content description, which accessibility services read
                // aloud instead of showing.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = c.textMid)
            }
            Text("Караоке-вечеринка", color = c.textHi, style = t.titleL)
        }

        // Inside the outer Column, fillMaxSize only gets the height left under the header, so
        // Arrangement.Center centres the cards in that space.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // With accent = true this card gets the accent fill and accentOn text; the second card
            // uses the surface fill.
            RoleCard(
                title = "Собрать вечеринку здесь",
                subtitle = "Этот экран — сцена: караоке, музыка из твоей библиотеки, QR для подключения микрофонов. Подходит телефону, планшету, приставке.",
                accent = true,
                onClick = onHostHere,
            )
            Spacer(Modifier.height(16.dp))
            RoleCard(
                title = "Подключиться микрофоном",
                subtitle = "Сцена уже запущена на другом устройстве — отсканируй её QR и пой.",
                accent = false,
                onClick = onJoinAsMic,
            )
        }
    }
}

@Composable
private fun RoleCard(title: String, subtitle: String, accent: Boolean, onClick: () -> Unit) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // rounded corners. Padding comes last, so the whole card, padding included, responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(JalrimexTokens.radiusCard))
            .background(if (accent) c.accent else c.surface)
            .clickable(onClick = onClick)
            .padding(20.dp),
    ) {
        Text(
            title,
            color = if (accent) c.accentOn else c.textHi,
            style = t.titleM,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            subtitle,
            color = if (accent) c.accentOn.copy(alpha = 0.8f) else c.textMid,
            style = t.body,
        )
    }
}
