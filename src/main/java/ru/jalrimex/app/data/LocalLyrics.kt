package ru.jalrimex.app.data

/**
 * Разбор вставленного текста песни. Строки с таймкодами `[m:ss.xx]` / `[m:ss]`
 * дают караоке; прочие строки целиком в квадратных скобках (`[Chorus]`, `[ar:…]`)
 * пропускаются.
 */
fun parseLyricsText(text: String): LyricsDoc {
    // The seconds group allows "." or ":" before the fraction, so both [1:02.50] and [1:02:50] are
    // accepted.
    val timeRe = Regex("""\[(\d+):(\d+(?:[.:]\d+)?)]""")
    val out = mutableListOf<LyricLine>()
    var timed = false
    text.split('\n').forEach { raw ->
        val line = raw.trim()
        if (line.isEmpty()) return@forEach

        // Парсим скобочные таймкоды `[m:ss.xx]` или `[m:ss]`.
        val markers = timeRe.findAll(line).toList()
        if (markers.isNotEmpty()) {
            val body = timeRe.replace(line, "").trim()
            // A line that holds only timecodes carries no text and is dropped.
            if (body.isEmpty()) return@forEach
            // Несколько таймкодов у одной строки — по копии строки на каждый.
            for (m in markers) {
                val mm = m.groupValues[1].toLongOrNull() ?: continue
                val ss = m.groupValues[2].replace(':', '.').toDoubleOrNull() ?: continue
                // Example: [1:02.50] gives (60 + 2.5) × 1000 = 62500 ms.
                val t = ((mm * 60 + ss) * 1000).toLong()
                out.add(LyricLine(t = t, orig = body))
                timed = true
            }
            return@forEach
        }
        // Tag lines such as [ar:…] are skipped here. Partial brackets are kept as text.
        if (line.startsWith("[") && line.endsWith("]")) return@forEach
        out.add(LyricLine(orig = line))
    }
    if (out.isEmpty()) return LyricsDoc("none")
    // Untimed lines in a timed document sort last. sortedBy is stable, so their order is kept.
    val lines = if (timed) out.sortedBy { it.t ?: Long.MAX_VALUE } else out
    return LyricsDoc(
        if (timed) "karaoke" else "text",
        lines = lines,
    )
}
