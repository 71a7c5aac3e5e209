package ru.jalrimex.app.ui.karaoke

import ru.jalrimex.app.data.LyricLine

private class LyricItemKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>,
) : (Int) -> Any {
    /**
     * Passes the row index along with its line so the caller's key can use either one.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
