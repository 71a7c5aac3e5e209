package ru.jalrimex.app.ui.karaoke

import ru.jalrimex.app.data.LyricLine

// Ключ элемента списка по индексу строки.
internal class LyricItemKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    /**
     * Passes the row index along with its line so the caller's key can use either one.
     * Throws if index is outside items; the caller must keep indices in range.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
