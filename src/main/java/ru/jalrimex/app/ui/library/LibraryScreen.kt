/*
 * Draws the library screen and a track row composable. The screen stacks a header, then either an
 * empty-state panel or a lazy track list, then a mini-player for the current track. Tracks are
 * listed in the order given, and the sort button only reports taps. PersonalStore.data is observed
 * as state and handed to the row content builder together with the play and lyrics callbacks.
 * TrackRow is stateless: its body, heart and lyrics button each report through their own callback.
 */
package ru.jalrimex.app.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.jalrimex.app.data.PersonalStore
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTokens

/** Фонотека: список треков, сортировка, вход в настройки и вечеринку, мини-плеер. */
@Composable
fun LibraryScreen(
    tracks: List<Track>,
    badges: Map<Long, String>,
    currentTrack: Track?,
    playing: Boolean,
    onPlay: (Track, List<Track>) -> Unit,
    onPlayPause: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onChangeSort: () -> Unit = {},
    onReloadLibrary: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onOpenLyrics: ((Track, List<Track>) -> Unit)? = null,
    onOpenParty: (() -> Unit)? = null,
    sortByArtist: Boolean = false,
    diagnosis: String = "",
) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // Collecting as state makes the screen recompose whenever PersonalStore.data changes, so the
    // row content built from it is rebuilt as well.
    val personal = PersonalStore.data.collectAsState()
    // systemBarsPadding keeps the header and the mini-player clear of the status and navigation
    // bars.
    Column(Modifier.fillMaxSize().background(c.bg).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow exists only when onBack is given, so the screen can also serve as a
            // root screen without one.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = c.textMid)
                }
            }
            Text("Лирой", Modifier.weight(1f).padding(start = 8.dp), color = c.textHi, style = t.titleL)
            // The label reflects sortByArtist. The screen never reorders tracks itself, so the
            // caller must pass a new list after onChangeSort.
            TextButton(onClick = onChangeSort) {
                Text(if (sortByArtist) "По исполнителю" else "По названию", color = c.accent, style = t.label)
            }
            if (onOpenParty != null) {
                IconButton(onClick = onOpenParty) {
                    Icon(Icons.Filled.Celebration, contentDescription = "Вечеринка", tint = c.textMid)
                }
            }
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, contentDescription = "Настройки", tint = c.textMid)
            }
        }
        // With no tracks, diagnosis is shown as-is beneath the heading, followed by a reload
        // button that calls onReloadLibrary.
        if (tracks.isEmpty()) {
            // weight(1f) takes the free height in both branches, which keeps the mini-player
            // pinned to the bottom.
            Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp)) {
                Text("Треков не найдено", color = c.textHi, style = t.titleM)
                Text(diagnosis, Modifier.padding(vertical = 8.dp), color = c.textMid, style = t.body)
                TextButton(onClick = onReloadLibrary) { Text("Обновить", color = c.accent, style = t.label) }
            }
        } else {
            // When onOpenLyrics is null, the lyrics action falls back to onPlay. The same tracks
            // list is passed both as items and as shown.
            val content = LibraryItemContent(
                items = tracks, badges = badges, currentTrack = currentTrack,
                onOpenLyrics = onOpenLyrics ?: onPlay, shown = tracks, onPlay = onPlay, personal = personal,
            )
            LazyColumn(Modifier.weight(1f)) {
                // Items are keyed by track id as a string, so rows keep their identity when the
                // list changes, and all rows share one content type.
                items(
                    tracks.size,
                    key = LibraryItemKeyAt({ it.id.toString() }, tracks),
                    contentType = LibraryItemContentTypeAt({ "track" }, tracks),
                ) { content(this, it) }
            }
        }
        // The mini-player appears only while a track is current. The playing flag only picks the
        // pause or play icon, and a tap calls onPlayPause.
        if (currentTrack != null) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp).clip(RoundedCornerShape(JalrimexTokens.radiusCard))
                    .background(c.surface).padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(currentTrack.title, color = c.textHi, style = t.titleM, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(currentTrack.artist, color = c.textMid, style = t.label, maxLines = 1)
                }
                IconButton(onClick = onPlayPause) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "Пауза" else "Играть", tint = c.accent,
                    )
                }
            }
        }
    }
}

/** Строка трека: название, исполнитель, бейдж текста, отметка «играет», сердечко и кнопка текста. */
@Composable
fun TrackRow(
    track: Track,
    badge: String?,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onFavoriteToggle: () -> Unit,
    onOpenLyrics: () -> Unit,
    onClick: () -> Unit,
) {
    val c = Jalrimex.colors
    val t = Jalrimex.type
    // The whole row calls onClick, while the icon buttons inside it handle their own taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While playing, an equaliser icon precedes the title and the title turns accent-coloured.
        if (isPlaying) Icon(Icons.Filled.GraphicEq, contentDescription = "Играет", tint = c.accent, modifier = Modifier.padding(end = 8.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = if (isPlaying) c.accent else c.textHi, style = t.titleM, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = c.textMid, style = t.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A null badge draws nothing; any string is shown verbatim in a rounded pill.
        if (badge != null) {
            Box(Modifier.clip(RoundedCornerShape(JalrimexTokens.radiusButton)).background(c.surfaceHi).padding(horizontal = 8.dp, vertical = 2.dp)) {
                Text(badge, color = c.textMid, style = t.label)
            }
        }
        IconButton(onClick = onFavoriteToggle) {
            Icon(
                if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFavorite) "Убрать из избранного" else "В избранное",
                tint = if (isFavorite) c.accent else c.textLow,
            )
        }
        IconButton(onClick = onOpenLyrics) {
            Icon(Icons.Filled.Lyrics, contentDescription = "Текст", tint = c.textMid)
        }
    }
}
