/*
 * Maps a list index to its track's key through the given key function.
 */
package ru.jalrimex.app.ui.library

import ru.jalrimex.app.data.Track

class LibraryItemKeyAt(
        private val key: (Track) -> String,
        private val items: List<Track>,
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }
