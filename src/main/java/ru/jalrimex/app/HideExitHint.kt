/*
 * Hides a visible exit hint after two seconds, doing nothing if hidden.
 */
package ru.jalrimex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideExitHint(exitHint: MutableState<Boolean>) {
    if (exitHint.value) {
        delay(2000)
        exitHint.value = false
    }
}
