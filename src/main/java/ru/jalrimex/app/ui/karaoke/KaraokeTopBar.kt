/*
 * Draws the lyrics screen header as two rows. The first row holds back, title and artist, then the
 * optional action icons that received a callback. The second row holds status chips for sync tier,
 * line mode and translation. Every value comes in as a parameter and every tap goes straight out
 * through a callback, so the bar keeps no state of its own. A null callback removes its control
 * entirely instead of disabling it, and leaves no gap.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.data.SyncTier
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.app.ui.theme.JalrimexTokens
import ru.jalrimex.app.ui.theme.JalrimexType

/**
 * Верх экрана текста: назад, название и исполнитель, «скрыть текст», ❤ и меню трека; ниже — чипы
 * точности синхронизации (при «примерно» тап собирает караоке), режима строк (только если есть
 * перевод) и перевода (спиннер, пока переводится).
 */
@Composable
fun KaraokeTopBar(
    colors: JalrimexColors,
    type: JalrimexType,
    title: String,
    artist: String,
    tier: SyncTier?,
    translating: Boolean,
    hasTranslation: Boolean,
    mode: LyricsMode,
    onBack: () -> Unit,
    /** Смена режима строк: оба языка → перевод → оригинал. */
    onToggle: () -> Unit,
    onMenu: (() -> Unit)? = null,
    onToggleText: (() -> Unit)? = null,
    isFav: Boolean = false,
    onToggleFav: (() -> Unit)? = null,
    onRetranslate: (() -> Unit)? = null,
    onMakeKaraoke: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", colors, onBack)
            // weight(1f) gives the title column all the width left after the icons, so the icons
            // stay at the right edge and long titles or artists are cut to one line with an
            // ellipsis.
            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(title, color = colors.textHi, style = type.titleM, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(artist, color = colors.textLow, style = type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            onToggleText?.let { BarIcon(Icons.Filled.Subtitles, "Скрыть текст", colors, it) }
            onToggleFav?.let {
                BarIcon(
                    if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (isFav) "Убрать из избранного" else "В избранное", colors, it, active = isFav,
                )
            }
            onMenu?.let { BarIcon(Icons.Filled.MoreVert, "Меню трека", colors, it) }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only PO_ZVUKAM is drawn as active. PRIMERNO becomes tappable and accent-coloured
            // only when onMakeKaraoke is non-null; otherwise it looks like the plain PO_STROKAM
            // chip. A null tier shows no chip at all.
            when (tier) {
                SyncTier.PO_ZVUKAM -> Chip("по звукам", colors, type, active = true)
                SyncTier.PO_STROKAM -> Chip("по строкам", colors, type)
                SyncTier.PRIMERNO -> Chip("≈ примерно", colors, type, onClick = onMakeKaraoke)
                null -> {}
            }
            // The mode chip appears only when a translation exists. Its label names the current
            // mode, and choosing the next mode on tap is left to onToggle.
            if (hasTranslation) {
                val label = when (mode) {
                    LyricsMode.BILINGUAL -> "Оригинал + перевод"
                    LyricsMode.TRANSLATION -> "Перевод"
                    LyricsMode.ORIGINAL -> "Оригинал"
                }
                Chip(label, colors, type, onClick = onToggle)
            }
            // While translating, a spinner and caption take the place of the translate chip, so no
            // second request can start from here. The chip comes back only if onRetranslate is
            // non-null, and offers a refresh when a translation already exists.
            if (translating) {
                CircularProgressIndicator(color = colors.accent, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                Text("Переводим…", color = colors.textLow, style = type.label)
            } else if (onRetranslate != null) {
                Chip(if (hasTranslation) "Обновить перевод" else "Перевести", colors, type, onClick = onRetranslate)
            }
        }
    }
}

@Composable
private fun BarIcon(icon: ImageVector, label: String, colors: JalrimexColors, onClick: () -> Unit, active: Boolean = false) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = label, tint = if (active) colors.accent else colors.textMid)
    }
}

/** Чип-подпись; с [onClick] — тапаемый. */
@Composable
private fun Chip(
    label: String, colors: JalrimexColors, type: JalrimexType,
    active: Boolean = false, onClick: (() -> Unit)? = null,
) {
    // Clip comes before background so the fill is rounded. Padding is added last, inside the
    // clickable modifier, so the whole padded pill responds to taps.
    val m = Modifier.clip(RoundedCornerShape(JalrimexTokens.radiusButton)).background(colors.surfaceHi)
    // A chip is accent-coloured when it is marked active or has an action, so tappable chips stand
    // out. Only tappable chips get the Button role for screen readers.
    Text(
        label, color = if (active || onClick != null) colors.accent else colors.textMid, style = type.label,
        modifier = (if (onClick != null) m.clickable(onClick = onClick).semantics { role = Role.Button } else m)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}
