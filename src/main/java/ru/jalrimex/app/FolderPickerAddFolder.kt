/*
 * Adds a picked folder to the library, rescans, then shows a toast saying whether it was new or
 * already listed.
 */
package ru.jalrimex.app

import android.widget.Toast
import kotlinx.coroutines.flow.first
import ru.jalrimex.app.data.LibraryRepo

internal suspend fun folderPickerAddFolder(path: String, activity: MainActivity) {
    // Trailing slashes are stripped for comparison, e.g. "/music/" becomes "/music" and "///"
    // becomes "/".
    val normalized = path.trimEnd('/').ifEmpty { "/" }
    // Read before addFolder, so it reflects the list as it was before this call.
    val alreadyThere = LibraryRepo.folders.first().contains(normalized)
    LibraryRepo.addFolder(path)
    LibraryRepo.rescan()
    Toast.makeText(
        activity,
        if (alreadyThere) "Папка уже в списке: ${path.substringAfterLast('/')}"
        else "Папка добавлена: ${path.substringAfterLast('/')}",
        Toast.LENGTH_SHORT
    ).show()
}
