package ru.jalrimex.app.data

/** Ключ песни для избранного, истории и рекордов. */
val Track.songKey: String
    get() = "${artist.trim().lowercase()}|${title.trim().lowercase()}"

/** Ключ текста конкретного файла: кэш, смещение, выравнивание. */
val Track.lyricsKey: String
    get() = "$songKey|${durationMs / 1000}"
