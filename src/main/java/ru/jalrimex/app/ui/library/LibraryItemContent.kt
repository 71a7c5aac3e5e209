/*
 * Renders one lazy-list row of the library: it picks the track by index, derives its badge,
 * playing state and favorite state, and passes remembered play, lyrics and favorite callbacks to
 * TrackRow.
 */
package ru.jalrimex.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.jalrimex.app.data.PersonalData
import ru.jalrimex.app.data.PersonalStore
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.data.songKey

class LibraryItemContent(
        private val items: List<Track>,
        private val badges: Map<Long, String>,
        private val currentTrack: Track?,
        private val onOpenLyrics: (Track, List<Track>) -> Unit,
        private val shown: List<Track>,
        private val onPlay: (Track, List<Track>) -> Unit,
        private val personal: State<PersonalData>,
    ) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            // index must lie within items, or the list access throws.
            val track = items[index]
            // isPlaying compares ids, so a separate Track object with the same id still counts.
            // Each remember key keeps its lambda stable until the track, callback or shown list
            // changes. Play and lyrics receive shown, not items.
            TrackRow(
                track = track,
                badge = badges[track.id],
                isPlaying = currentTrack != null && track.id == currentTrack.id,
                isFavorite = personal.value.favorites.contains(track.songKey),
                onFavoriteToggle = remember(track) { { PersonalStore.toggleFavorite(track) } },
                onOpenLyrics = remember(onOpenLyrics, track, shown) { { onOpenLyrics(track, shown) } },
                onClick = remember(onPlay, track, shown) { { onPlay(track, shown) } },
            )
        }
    }
