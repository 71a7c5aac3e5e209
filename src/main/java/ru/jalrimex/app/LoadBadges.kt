/*
 * Builds the badge map on the IO dispatcher, then writes it into the badges state back on the
 * caller's context.
 */
package ru.jalrimex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalrimex.app.data.Track

internal suspend fun loadBadges(tracks: List<Track>, badges: MutableState<Map<Long, String>>) {
    badges.value = withContext(Dispatchers.IO) { buildBadges(tracks) }
}
