package ru.jalrimex.app.ui.library

import androidx.compose.runtime.MutableState
import ru.jalrimex.app.data.LibraryRepo

/** Запускает диагностику библиотеки и сохраняет её отчёт в [diag]. */
internal suspend fun diagnoseLibrary(diag: MutableState<String>) {
    // Each run replaces the whole previous report, so only the latest result is shown.
    diag.value = LibraryRepo.diagnose()
}
