package ru.jalrimex.app.ui.karaoke

import ru.jalrimex.app.data.LyricLine

private class LyricItemContentType(
    private val items: List<LyricLine>,
) : (Int) -> Any? {
    /**
     * Reads the item only so a bad index still throws; every row shares the null content type.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
