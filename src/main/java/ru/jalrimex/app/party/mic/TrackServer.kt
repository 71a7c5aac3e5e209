/*
 * Serves audio from the device's MediaStore over local HTTP on PartyConst.TRACK_HTTP_PORT, but
 * only for media ids that were passed to allow. A request to /track/<id> is checked against the
 * shared allowed set, which allow fills and stopSafely empties. The byte size comes from
 * trackLength, and when it is known a Range header yields a 206 slice that skipFully positions.
 * When the size is unknown, the whole stream is sent chunked and any Range is ignored.
 */
package ru.jalrimex.app.party.mic

import android.content.ContentUris
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import ru.jalrimex.app.party.proto.PartyConst

/**
 * Минимальный локальный HTTP-сервер (NanoHTTPD), отдающий треки из MediaStore по их id.
 * Отдаются ТОЛЬКО id, явно разрешённые через [allow]; остальное — 404.
 *
 * Поддерживается Range (частичные ответы), чтобы работала перемотка у плеера.
 */
class TrackServer(context: Context) : NanoHTTPD(PartyConst.TRACK_HTTP_PORT) {

    private val appContext = context.applicationContext
    /**
     * A concurrent set, because allow runs on caller threads while serve runs on NanoHTTPD's
     * request threads.
     */
    private val allowed = ConcurrentHashMap.newKeySet<Long>()

    /** Разрешить отдачу трека; поднимает сервер, если он ещё не жив. */
    fun allow(mediaId: Long) {
        // The id is added even if starting fails, so a later successful startSafely can still
        // serve it.
        startSafely()
        allowed.add(mediaId)
    }

    fun startSafely(): Boolean {
        if (isAlive) return true
        // start(5000, true) sets a 5000 ms socket read timeout and daemon threads; a failure such
        // as a busy port is logged and returned as false.
        return runCatching { start(5000, true) }
            .onFailure { Log.w(TAG, "не поднялся на :${PartyConst.TRACK_HTTP_PORT}", it) }
            .isSuccess
    }

    fun stopSafely() {
        runCatching { stop() }
        // After a restart nothing is served until ids are allowed again.
        allowed.clear()
    }

    override fun serve(session: IHTTPSession): Response {
        val id = TRACK_PATH.find(session.uri)?.groupValues?.get(1)?.toLongOrNull()
            ?: return notFound()
        if (id !in allowed) return notFound()

        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        val total = trackLength(uri)
        val stream = runCatching { appContext.contentResolver.openInputStream(uri) }
            .getOrNull() ?: return notFound()

        val range = session.headers["range"]?.let(RANGE_HEADER::find)
        // Range is honoured only when the size is known; with total 0 or -1 a range request gets
        // the full body.
        val response = if (range == null || total <= 0) {
            if (total > 0) {
                newFixedLengthResponse(Response.Status.OK, MIME_AUDIO, stream, total)
            } else {
                newChunkedResponse(Response.Status.OK, MIME_AUDIO, stream)
            }
        } else {
            val start = range.groupValues[1].toLongOrNull() ?: 0L
            // Example: total 1000 and "bytes=200-" give start 200, end 999 and length 800;
            // "bytes=200-5000" also clamps end to 999.
            val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
            if (start >= total || start > end) {
                runCatching { stream.close() }
                newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "bad range")
                    .apply { addHeader("Content-Range", "bytes */$total") }
            } else {
                // InputStream.skip может пропустить только часть и вернуть 0 — дочитываем вручную
                // до нужного смещения.
                skipFully(stream, start)
                newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, MIME_AUDIO, stream, end - start + 1)
                    .apply { addHeader("Content-Range", "bytes $start-$end/$total") }
            }
        }
        // Added to 200, 206 and 416 responses, but not to the 404 early returns.
        return response.apply { addHeader("Accept-Ranges", "bytes") }
    }

    private fun notFound() = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")

    /**
     * Prefers the descriptor length, returned straight from inside use; otherwise it reads the
     * row's SIZE column, and gives -1 when neither yields a value.
     */
    private fun trackLength(uri: Uri): Long {
        runCatching {
            appContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                if (afd.length != AssetFileDescriptor.UNKNOWN_LENGTH) return afd.length
            }
        }
        return runCatching {
            appContext.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else -1L }
        }.getOrNull() ?: -1L
    }

    private fun skipFully(input: InputStream, count: Long) {
        var remaining = count
        var scratch: ByteArray? = null
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
            } else {
                // When skip makes no progress, it reads into one 64 KiB buffer that is allocated
                // lazily; a read of 0 or -1 ends the loop with the rest unskipped.
                val buffer = scratch ?: ByteArray(64 * 1024).also { scratch = it }
                val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                if (read <= 0) break
                remaining -= read
            }
        }
    }

    companion object {
        private const val TAG = "TrackServer"
        private const val MIME_AUDIO = "application/octet-stream"
        private val TRACK_PATH = Regex("^/track/(\\d+)$")
        private val RANGE_HEADER = Regex("bytes=(\\d+)-(\\d*)")
    }
}
