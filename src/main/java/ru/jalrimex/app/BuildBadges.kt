/*
 * Maps each track's id to its lyrics badge, skipping tracks without one.
 */
package ru.jalrimex.app

import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.Track

internal fun buildBadges(tracks: List<Track>): Map<Long, String> =
    tracks.mapNotNull { t -> LyricsRepo.badgeFor(t)?.let { t.id to it } }.toMap()
