/*
 * Flips the plain-player setting by storing the opposite of the state's current value.
 */
package ru.jalrimex.app

import androidx.compose.runtime.State
import ru.jalrimex.app.data.LibraryRepo

// Тумблер «простой плеер».
suspend fun togglePlainPlayer(plainPlayer: State<Boolean>) {
    LibraryRepo.setPlainPlayer(!plainPlayer.value)
}
