package ru.jalrimex.app

import ru.jalrimex.app.data.LibraryRepo

// При выдаче разрешения — сразу индексируем.
suspend fun permissionRescan() {
    // Indexes as soon as the permission is granted.
    LibraryRepo.rescan()
}
