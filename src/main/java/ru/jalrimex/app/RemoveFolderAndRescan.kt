package ru.jalrimex.app

import ru.jalrimex.app.data.LibraryRepo

// Удаляем папку + сразу индексируем.
suspend fun removeFolderAndRescan(folder: String) {
    LibraryRepo.removeFolder(folder)
    // Rescan runs only after removeFolder finishes, so it indexes without the removed folder.
    LibraryRepo.rescan()
}
