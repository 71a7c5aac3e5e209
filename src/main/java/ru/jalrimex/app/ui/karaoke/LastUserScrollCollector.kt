/*
 * Records, in a shared Compose state, the monotonic time of the latest drag start, stop or cancel
 * seen in an interaction flow.
 */
package ru.jalrimex.app.ui.karaoke

import android.os.SystemClock
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Последнее пользовательское скролл-событие — через DragInteraction.
internal class LastUserScrollCollector(
    private val lastUserScrollAt: MutableState<Long>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Only drag interactions update the stamp, and both the start and the end of a drag
        // refresh it.
        if (interaction is DragInteraction.Start ||
            interaction is DragInteraction.Stop ||
            interaction is DragInteraction.Cancel
        ) {
            // elapsedRealtime is monotonic, so readers can subtract this stamp from a later
            // reading without wall-clock jumps.
            lastUserScrollAt.value = SystemClock.elapsedRealtime()
        }
    }
}
