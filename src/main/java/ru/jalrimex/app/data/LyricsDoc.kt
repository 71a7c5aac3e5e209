package ru.jalrimex.app.data

import kotlinx.serialization.Serializable

/**
 * Текст песни: `level` — "none", "text" или "karaoke"; `notes` — сноски по ключу;
 * `pitch` — опорные ноты [timeMs, midi, …].
 */
@Serializable
data class LyricsDoc(
    val level: String,
    val lines: List<LyricLine> = emptyList(),
    val notes: Map<String, String> = emptyMap(),
    val pitch: List<List<Double>>? = null,
)

/** Состояние текста песни для экрана караоке. */
sealed interface LyricsState {
    data object Loading : LyricsState
    data class None(val offline: Boolean) : LyricsState
    data class Aligning(val stage: AlignStage, val error: String? = null) : LyricsState
    data class Ready(val doc: LyricsDoc, val translating: Boolean = false) : LyricsState
}

/**
 * Word timings take priority: one line with words makes the whole doc PO_ZVUKAM, even if the other
 * lines have no timing.
 */
fun syncTierOf(doc: LyricsDoc): SyncTier = when {
    doc.lines.any { !it.words.isNullOrEmpty() } -> SyncTier.PO_ZVUKAM
    doc.lines.any { it.t != null } -> SyncTier.PO_STROKAM
    else -> SyncTier.PRIMERNO
}

/**
 * Translations that are blank or whitespace do not count.
 */
fun hasTranslation(doc: LyricsDoc): Boolean = doc.lines.any { !it.tr.isNullOrBlank() }
