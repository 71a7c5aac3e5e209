/*
 * Turns a track and its lyrics into LRC text: buildLrc writes the header and one timed line per
 * timestamped lyric, canExportLrc checks that any line has a timestamp, and shareLrc passes the
 * built text to the system share chooser.
 */
package ru.jalrimex.app.data

import android.content.Context
import android.content.Intent

/**
 * Экспорт .lrc: заголовок [ar:]/[ti:]/[tool:] и строка «[mm:ss.cc]текст»
 * на каждую строку с неотрицательным таймкодом.
 */
fun buildLrc(track: Track, doc: LyricsDoc): String {
    val sb = StringBuilder()
    sb.append("[ar:").append(track.artist).append("]\n")
    sb.append("[ti:").append(track.title).append("]\n")
    sb.append("[tool:Liroy]\n")
    doc.lines.forEach { line ->
        val t = line.t ?: return@forEach
        if (t < 0) return@forEach
        // Centiseconds are truncated, not rounded, and minutes are not capped at 99: t = 83456
        // gives m = 1, s = 23, c = 45, so "[01:23.45]".
        val m = t / 60000
        val s = (t % 60000) / 1000
        val c = (t % 1000) / 10
        sb.append('[')
            .append(m.toString().padStart(2, '0')).append(':')
            .append(s.toString().padStart(2, '0')).append('.')
            .append(c.toString().padStart(2, '0')).append(']')
            .append(line.orig).append('\n')
    }
    return sb.toString()
}

/** Кнопку .lrc показываем только когда реально есть таймкоды. */
fun canExportLrc(doc: LyricsDoc?): Boolean =
    doc != null && doc.lines.any { it.t != null }

/** Системный диалог «Поделиться». */
fun shareLrc(context: Context, track: Track, doc: LyricsDoc) {
    val text = buildLrc(track, doc)
    // A slash in the artist or title becomes an underscore in the suggested file name.
    val fileName = "${track.artist} - ${track.title}.lrc".replace('/', '_')
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, fileName)
        putExtra(Intent.EXTRA_TITLE, fileName)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The NEW_TASK flag lets this start the chooser from a context that is not an Activity.
    context.startActivity(
        Intent.createChooser(send, "Поделиться .lrc").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
