// Stand-in for the device's media library (MediaStore): a ContentProvider for authority "media"
// that lists the audio files of one folder and its subfolders and opens them by id. The start (and
// tests) register it.
package ru.jalrimex.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

class MediaStoreStandIn : ContentProvider() {
    companion object {
        /** The folder whose audio files make the library. */
        @JvmStatic var dir: File? = null
        private val AUDIO = setOf("wav", "mp3", "flac", "ogg", "m4a")
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("media", "external/audio/media", 1)
            addURI("media", "external/audio/media/#", 2)
        }

        /** Duration of a PCM WAV from its header (byte rate and data size); 0 when it can't be read. */
        fun wavDurationMs(f: File): Long = runCatching {
            RandomAccessFile(f, "r").use { r ->
                val b = ByteArray(minOf(r.length(), 4096L).toInt()).also { r.readFully(it) }
                fun int(at: Int) = (b[at].toLong() and 0xff) or ((b[at + 1].toLong() and 0xff) shl 8) or
                    ((b[at + 2].toLong() and 0xff) shl 16) or ((b[at + 3].toLong() and 0xff) shl 24)
                var p = 12; var byteRate = 0L
                while (p + 8 <= b.size) {
                    val id = String(b, p, 4); val len = int(p + 4)
                    if (id == "fmt ") byteRate = int(p + 16)
                    if (id == "data") return (if (byteRate > 0) minOf(len, r.length() - p - 8) * 1000 / byteRate else 0L)
                    p += 8 + len.toInt()
                }
                0L
            }
        }.getOrDefault(0L)
    }

    /** The audio files of [dir] and its subfolders. */
    private fun files(): List<File> = dir?.let { d ->
        d.walkTopDown().filter { it.isFile && it.extension.lowercase() in AUDIO }.sortedBy { it.relativeTo(d).path }.toList()
    } ?: emptyList()

    private fun fileFor(uri: Uri): File? =
        if (matcher.match(uri) == 2) files().getOrNull((ContentUris.parseId(uri) - 1).toInt()) else null

    override fun onCreate() = true

    /**
     * Selection and sortOrder are ignored, though the real MediaStore applies them. Rows come in
     * path order.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val all = files()
        val list = when (matcher.match(uri)) { 1 -> all; 2 -> listOfNotNull(fileFor(uri)); else -> emptyList() }
        val cols = projection ?: arrayOf("_id", "title", "artist", "duration", "_data", "album_id", "_size", "is_music")
        val c = MatrixCursor(cols)
        for (f in list) {
            // "Artist - Title.ext"; without the separator the whole name is the title.
            val name = f.nameWithoutExtension
            val artist = name.substringBefore(" - ", "").trim()
            val title = if (" - " in name) name.substringAfter(" - ").trim() else name
            // Only WAV files get a duration here. MediaStore reads one from each file's metadata.
            val row = mapOf(
                "_id" to (all.indexOf(f) + 1).toLong(), "title" to title, "artist" to artist.ifEmpty { "<unknown>" },
                "duration" to wavDurationMs(f), "_data" to f.absolutePath, "album_id" to 0L,
                "_size" to f.length(), "is_music" to 1,
            )
            c.addRow(cols.map { row[it] })
        }
        return c
    }

    /**
     * An item is always audio/x-wav, whatever its extension. MediaStore gives each file its own
     * type.
     */
    override fun getType(uri: Uri) = if (matcher.match(uri) == 2) "audio/x-wav" else "vnd.android.cursor.dir/audio"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri) ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
