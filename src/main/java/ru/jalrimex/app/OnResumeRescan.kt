package ru.jalrimex.app

import ru.jalrimex.app.data.LibraryRepo

// При возврате в приложение — подтягиваем изменения на диске.
suspend fun onResumeRescan() {
    // Picks up files that changed on disk while the app was away.
    LibraryRepo.rescan()
}
