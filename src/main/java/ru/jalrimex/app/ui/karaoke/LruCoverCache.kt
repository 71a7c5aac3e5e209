package ru.jalrimex.app.ui.karaoke

internal class LruCoverCache<V>(private val max: Int) {
    // Access-ordered map: the least recently used entry is evicted once the size exceeds max
    private val map = object : LinkedHashMap<String, V>(16, 0.75f, true) {
        // Evicts right after an insert pushes the size past max, so at most max entries remain.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>): Boolean = size > max
    }
    /**
     * Reads also update recency order, so they need the lock too.
     */
    @Synchronized fun getSync(key: String): V? = map[key]
    @Synchronized fun putSync(key: String, value: V) { map[key] = value }
}
