package ru.jalrimex.app.ui.karaoke

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import kotlin.math.roundToInt

// Метка сноски в тексте строки: «[^ключ]», текст сноски — в LyricsDoc.notes[ключ].
private val noteMarker = Regex("""\[\^([^\]\s]+)]""")

/** Ключи сносок строки по порядку, без повторов. */
fun extractNoteKeys(text: String): List<String> =
    noteMarker.findAll(text).map { it.groupValues[1] }.distinct().toList()

/** Текст строки без меток сносок. */
fun stripMarkers(text: String): String = noteMarker.replace(text, "").trim()

/**
 * The extension and the top-level function would both compile to stripMarkers(String) on the JVM.
 * The distinct name avoids that clash.
 */
@JvmName("stripMarkersOf")
fun String.stripMarkers(): String = stripMarkers(this)

/** Караоке-заливка: первые [frac] символов строки — цветом [sung], остальное — [rest]. */
fun karaokeColored(text: String, frac: Float, sung: Color, rest: Color): AnnotatedString {
    // frac is clamped, so n is always in 0..length and both append ranges are valid. Example: 10
    // chars at 0.34 gives n = 3.
    val n = (text.length * frac.coerceIn(0f, 1f)).roundToInt()
    return buildAnnotatedString {
        withStyle(SpanStyle(color = sung)) { append(text, 0, n) }
        withStyle(SpanStyle(color = rest)) { append(text, n, text.length) }
    }
}
