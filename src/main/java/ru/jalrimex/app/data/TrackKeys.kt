package ru.jalrimex.app.data

/** Ключ песни для избранного, истории и рекордов. */
fun getSongKey(track: Track): String =
    "${track.artist.trim().lowercase()}|${track.title.trim().lowercase()}"

val Track.songKey: String @JvmName("songKeyOf") get() = getSongKey(this)

/** Ключ текста конкретного файла: кэш, смещение, выравнивание. */
fun Track.getLyricsKey(): String = "${getSongKey(this)}|${durationMs / 1000}"

val Track.lyricsKey: String @JvmName("lyricsKeyOf") get() = getLyricsKey()
