/*
 * Waits until the current track's progress meets the played threshold, then records it as played
 * with the current time; returns at once if no track.
 */
package ru.jalrimex.app

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import ru.jalrimex.app.data.PersonalStore
import ru.jalrimex.app.player.PlayerState

internal suspend fun notePlayedTrack(playerState: State<PlayerState>) {
    val t = playerState.value.track ?: return
    snapshotFlow {
        // A zero duration yields 0, so progress is never counted before the length is known.
        if (playerState.value.durationMs > 0) {
            playerState.value.positionMs.toFloat() / playerState.value.durationMs
        } else 0f
    }.first { isPlayedThreshold(it) }
    PersonalStore.notePlayed(t, System.currentTimeMillis())
}
