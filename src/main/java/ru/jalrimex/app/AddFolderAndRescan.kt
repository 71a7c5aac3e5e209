package ru.jalrimex.app

import ru.jalrimex.app.data.LibraryRepo

// Добавляем папку и сразу индексируем.
suspend fun addFolderAndRescan(folder: String) {
    LibraryRepo.addFolder(folder)
    // Rescan runs only after addFolder finishes, so the new folder is included.
    LibraryRepo.rescan()
}
