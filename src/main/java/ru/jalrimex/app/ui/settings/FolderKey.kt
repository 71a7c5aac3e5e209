/*
 * Maps a list index to a key computed from the string at that index.
 */
package ru.jalrimex.app.ui.settings

class FolderKey(
    private val key: (Any) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
