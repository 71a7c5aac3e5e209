package ru.jalrimex.app

import ru.jalrimex.app.data.LibraryRepo

// Переключатель сортировки по исполнителю.
suspend fun toggleSortByArtist(sortByArtist: Boolean) {
    // Stores the opposite of the passed flag; callers must pass the current value.
    LibraryRepo.setSortByArtist(!sortByArtist)
}
