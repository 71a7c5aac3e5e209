package ru.jalrimex.app

import ru.jalrimex.app.data.LibraryRepo

// Переключаем showAll: после флипа немедленно рескан.
suspend fun setShowAllAndRescan(showAll: Boolean) {
    LibraryRepo.setShowAll(showAll)
    // Rescan follows the setting change so the index reflects the new showAll value.
    LibraryRepo.rescan()
}
