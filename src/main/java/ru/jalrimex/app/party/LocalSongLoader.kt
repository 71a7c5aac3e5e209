package ru.jalrimex.app.party

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.party.proto.StageSong

/** Песня из своей фонотеки для плеера сцены: content-URI трека, текст (из кэша, иначе с сервера) и обложка. */
object LocalSongLoader {
    /** Длинная сторона обложки: строка JSONL ограничена 256 КБ, а фону сцены больше не нужно. */
    private const val ART_MAX_PX = 512

    suspend fun build(context: Context, track: Track): StageSong = withContext(Dispatchers.IO) {
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.id)
        LyricsRepo.init(context)
        StageSong(
            title = track.title,
            artist = track.artist,
            durationMs = track.durationMs,
            doc = LyricsRepo.cachedDoc(track) ?: LyricsRepo.fetch(track).let { LyricsRepo.cachedDoc(track) },
            trackUrl = uri.toString(),
            artJpegB64 = coverJpegB64(context, uri),
        )
    }

    /** Встроенная в файл обложка → JPEG → base64; null, если картинки нет или она не читается. */
    fun coverJpegB64(context: Context, uri: Uri): String? = runCatching {
        val mmr = MediaMetadataRetriever()
        val bytes = try {
            mmr.setDataSource(context, uri)
            mmr.embeddedPicture
        } finally {
            runCatching { mmr.release() }
        } ?: return null
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val scale = minOf(1f, ART_MAX_PX.toFloat() / maxOf(src.width, src.height))
        val bmp = if (scale < 1f) {
            Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1),
                (src.height * scale).toInt().coerceAtLeast(1), true)
        } else src
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()
}
