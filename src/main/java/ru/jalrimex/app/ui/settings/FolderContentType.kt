/*
 * Maps a list index to the content type of the string stored at that index.
 */
package ru.jalrimex.app.ui.settings

class FolderContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
