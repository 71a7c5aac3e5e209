/*
 * Suspending wrapper that delegates a track's lyrics refresh to LyricsRepo.
 */
package ru.jalrimex.app.ui.karaoke

import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.Track

internal suspend fun refreshTrackLyrics(track: Track) {
    LyricsRepo.refresh(track)
}
