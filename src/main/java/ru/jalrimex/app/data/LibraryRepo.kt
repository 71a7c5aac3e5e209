/*
 * Keeps a list of device audio read from MediaStore, narrowed to user-chosen folders unless
 * showAll is set, and exposes it together with list settings stored in Prefs. rescan is the only
 * writer of the scanned list. tracks re-sorts that list whenever either the list or the sort
 * setting changes. init must run before any property or call here, because prefs and appContext
 * are lateinit; later calls to init keep the first context.
 */
package ru.jalrimex.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Фонотека: аудио из MediaStore, отфильтрованное по выбранным папкам, и настройки списка. */
object LibraryRepo {
    private lateinit var appContext: Context
    private lateinit var prefs: Prefs
    private val scanned = MutableStateFlow<List<Track>>(emptyList())

    fun init(context: Context) {
        if (::prefs.isInitialized) return
        appContext = context.applicationContext
        prefs = Prefs(appContext)
    }

    val folders: Flow<Set<String>> get() = prefs.folders
    val showAll: Flow<Boolean> get() = prefs.showAll
    val sortByArtist: Flow<Boolean> get() = prefs.sortByArtist
    val plainPlayer: Flow<Boolean> get() = prefs.plainPlayer

    /** Треки последнего сканирования, в порядке текущей сортировки. */
    val tracks: Flow<List<Track>>
        get() = combine(scanned, prefs.sortByArtist) { list, byArtist ->
            if (byArtist) list.sortedWith(compareBy<Track>({ it.artist.lowercase() }, { it.title.lowercase() }))
            else list.sortedBy { it.title.lowercase() }
        }

    suspend fun addFolder(path: String) = prefs.addFolder(path)
    suspend fun removeFolder(path: String) = prefs.removeFolder(path)
    suspend fun setShowAll(value: Boolean) = prefs.setShowAll(value)
    suspend fun setSortByArtist(value: Boolean) = prefs.setSortByArtist(value)
    suspend fun setPlainPlayer(value: Boolean) = prefs.setPlainPlayer(value)

    suspend fun rescan() {
        val all = queryAll()
        // Without showAll, a track is kept only if its path lies inside a chosen folder. An empty
        // folder set therefore yields an empty list.
        scanned.value = if (prefs.showAll.first()) all else all.filter { inFolders(it, prefs.folders.first()) }
    }

    /** Короткий отчёт, почему список может быть пуст. */
    suspend fun diagnose(): String {
        val all = queryAll()
        // Folder matches are counted even when showAll is on, so the report describes the folder
        // filter rather than the list on screen.
        val kept = all.count { inFolders(it, prefs.folders.first()) }
        return buildString {
            append("Разрешение на музыку: ").append(if (hasPermission()) "есть" else "нет").append('\n')
            append("Аудиофайлов на устройстве: ").append(all.size).append('\n')
            append("Из выбранных папок: ").append(kept)
        }
    }

    /**
     * The trailing slash stops /Music from matching /Music2/song.mp3. The root / is used as is, so
     * it matches every absolute path.
     */
    private fun inFolders(t: Track, folders: Set<String>): Boolean =
        folders.any { f -> t.path.startsWith(if (f == "/") f else "$f/") }

    private fun hasPermission(): Boolean {
        val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE
        return appContext.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    }

    @Suppress("DEPRECATION")
    private suspend fun queryAll(): List<Track> = withContext(Dispatchers.IO) {
        // The query runs on the IO dispatcher. Column indices in the cursor loop follow the order
        // of cols, so both must change together.
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID,
        )
        val out = mutableListOf<Track>()
        runCatching {
            // Only entries that MediaStore marks as music are read, and missing text columns
            // become empty strings. Any exception, such as a SecurityException without the
            // permission, is absorbed by runCatching, and the tracks read so far are returned.
            // diagnose reports the permission separately.
            appContext.contentResolver.query(uri, cols, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, null)?.use { c ->
                while (c.moveToNext()) {
                    out += Track(
                        id = c.getLong(0), title = c.getString(1).orEmpty(), artist = c.getString(2).orEmpty(),
                        durationMs = c.getLong(3), path = c.getString(4).orEmpty(), albumId = c.getLong(5),
                    )
                }
            }
        }
        out
    }
}
