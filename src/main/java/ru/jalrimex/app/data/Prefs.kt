/*
 * Reads and writes app settings in a preferences DataStore: the set of music folders and three
 * boolean switches. Each setting is a Flow mapped from the store that falls back to a default when
 * its key was never written, and each setter is a suspending edit of one key.
 */
package ru.jalrimex.app.data

import android.content.Context
import android.os.Environment
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Собственный preferences DataStore приложения (файл jalrimex_prefs).
internal val Context.jalrimexDataStore: DataStore<Preferences> by preferencesDataStore(name = "jalrimex_prefs")

class Prefs(private val context: Context) {

    // Defaults to the public Music directory until a folder list is first saved.
    val folders: Flow<Set<String>> =
        context.jalrimexDataStore.data.map { it[KEY_FOLDERS] ?: setOf(defaultMusicDir()) }

    val showAll: Flow<Boolean> = context.jalrimexDataStore.data.map { it[KEY_SHOW_ALL] ?: false }

    val sortByArtist: Flow<Boolean> =
        context.jalrimexDataStore.data.map { it[KEY_SORT_BY_ARTIST] ?: false }

    val plainPlayer: Flow<Boolean> =
        context.jalrimexDataStore.data.map { it[KEY_PLAIN_PLAYER] ?: false }

    suspend fun addFolder(path: String) {
        // Starting from the default when nothing is saved keeps the Music directory in the list
        // after the first add, and a path already present leaves the set unchanged.
        context.jalrimexDataStore.edit { prefs ->
            val current = prefs[KEY_FOLDERS] ?: setOf(defaultMusicDir())
            prefs[KEY_FOLDERS] = current + normalize(path)
        }
    }

    suspend fun removeFolder(path: String) {
        // Once a set is written it replaces the fallback, so removing the Music directory keeps it
        // removed.
        context.jalrimexDataStore.edit { prefs ->
            val current = prefs[KEY_FOLDERS] ?: setOf(defaultMusicDir())
            prefs[KEY_FOLDERS] = current - normalize(path)
        }
    }

    suspend fun setShowAll(value: Boolean) {
        context.jalrimexDataStore.edit { it[KEY_SHOW_ALL] = value }
    }

    suspend fun setSortByArtist(value: Boolean) {
        context.jalrimexDataStore.edit { it[KEY_SORT_BY_ARTIST] = value }
    }

    suspend fun setPlainPlayer(value: Boolean) {
        context.jalrimexDataStore.edit { it[KEY_PLAIN_PLAYER] = value }
    }

    // Strips trailing slashes; the root stays "/".
    private fun normalize(path: String) = path.trimEnd('/').ifEmpty { "/" }

    // These key names are the stored identifiers, and renaming one makes the matching setting read
    // as its default.
    companion object {
        private val KEY_FOLDERS = stringSetPreferencesKey("folders")
        private val KEY_SHOW_ALL = booleanPreferencesKey("show_all")
        private val KEY_SORT_BY_ARTIST = booleanPreferencesKey("sort_by_artist")
        private val KEY_PLAIN_PLAYER = booleanPreferencesKey("plain_player")

        // The public Music directory on external storage.
        @Suppress("DEPRECATION")
        fun defaultMusicDir(): String =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path
    }
}
