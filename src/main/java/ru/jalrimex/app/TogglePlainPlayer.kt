package ru.jalrimex.app

import androidx.compose.runtime.State
import ru.jalrimex.app.data.LibraryRepo

// Тумблер «простой плеер».
suspend fun togglePlainPlayer(plainPlayer: State<Boolean>) {
    // The new value is the inverse of what isPlainPlayerEnabled reports, not of the raw state.
    LibraryRepo.setPlainPlayer(!MainActivity.isPlainPlayerEnabled(plainPlayer))
}
