package ru.jalrimex.app.ui.karaoke

import ru.jalrimex.app.data.LyricLine

// Тип содержимого элемента не задаётся — всегда null.
internal class LyricItemContentType(
    private val items: List<LyricLine>,
) : (Int) -> Any? {
    /**
     * Indexing items still throws for an out-of-range index; every row shares the null content type.
     */
    override fun invoke(index: Int): Any? = items[index].let { _ -> null }
}
