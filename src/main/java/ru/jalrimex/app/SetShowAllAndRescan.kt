package ru.jalrimex.app

import ru.jalrimex.app.data.LibraryRepo

private suspend fun setShowAllAndRescan(v: Boolean) {
    // The rescan follows the setting change so the library reflects the new filter.
    LibraryRepo.setShowAll(v); LibraryRepo.rescan()
}
