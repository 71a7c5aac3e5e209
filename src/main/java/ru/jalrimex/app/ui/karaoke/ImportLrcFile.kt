/*
 * Imports a picked .lrc file as a track's manual lyrics: reads it on the IO dispatcher, saves it
 * through LyricsRepo, then shows a toast with the outcome.
 */
package ru.jalrimex.app.ui.karaoke

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.Track

internal suspend fun importLrcFile(track: Track, context: Context, uri: Uri) {
    // Reads on the IO dispatcher, then shows the toast on the main thread.
    val text = withContext(Dispatchers.IO) { readLrcText(context, uri) }
    // An unreadable file (null text) and a false save both lead to the failure toast.
    val imported = text?.let { LyricsRepo.saveManualLyrics(track, it) } ?: false
    withContext(Dispatchers.Main) { Toast.makeText(
        context,
        if (imported) "Текст импортирован" else "Не удалось прочитать .lrc",
        Toast.LENGTH_SHORT,
    ).show() }
}
