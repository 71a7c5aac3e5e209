package ru.jalrimex.app.net

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Resolves an album/track cover via the public iTunes Search API
 * (no API key): GET https://itunes.apple.com/search?term=&entity=song&limit=5
 * returns { "results": [ { "artworkUrl100", "artistName", "trackName", ... } ] }.
 *
 * A result whose artist+title fuzzily match the query is preferred; otherwise the first
 * result with artwork is used. The chosen URL is cached locally (2-tier: memory +
 * SharedPreferences); a "" entry means "searched, no match". Returns null on any
 * network/parse error.
 */
object CoverArt {

    /** Адрес поиска (настройка): по умолчанию iTunes Search API. */
    @Volatile
    var searchUrl = "https://itunes.apple.com/search"

    private const val PREFS = "cover_art_cache"
    // memory cache: key -> url ("" = no match, known negative)
    private val mem = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** @return artwork http(s) URL or null. Negative results cached as "". */
    suspend fun url(context: Context, artist: String, title: String): String? =
        withContext(Dispatchers.IO) {
            if (artist.isBlank() && title.isBlank()) return@withContext null
            val key = key(artist, title)

            // A cached "" is a known negative and returns null without a network call.
            mem[key]?.let { return@withContext it.ifEmpty { null } }

            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // contains() is checked rather than getString's result, because a stored "" must still
            // count as a cached negative.
            if (prefs.contains(key)) {
                val cached = prefs.getString(key, "").orEmpty()
                mem[key] = cached
                return@withContext cached.ifEmpty { null }
            }

            when (val outcome = fetch(artist, title)) {
                is FetchOutcome.Found -> {
                    mem[key] = outcome.url
                    prefs.edit().putString(key, outcome.url).apply()
                    outcome.url
                }
                FetchOutcome.Empty -> {
                    mem[key] = ""
                    prefs.edit().putString(key, "").apply()
                    null
                }
                // Transient: not cached, so a later call retries.
                FetchOutcome.Transient -> null
            }
        }

    private sealed interface FetchOutcome {
        data class Found(val url: String) : FetchOutcome
        object Empty : FetchOutcome
        object Transient : FetchOutcome
    }

    /**
     * Case and surrounding whitespace are ignored, so " Artist|Song" and "artist|song " share one
     * cache entry.
     */
    private fun key(artist: String, title: String): String =
        "${artist.trim().lowercase()}|${title.trim().lowercase()}"

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun fetch(artist: String, title: String): FetchOutcome {
        return try {
            // Blank parts are dropped so a title-only or artist-only query does not carry a stray
            // separator; URLEncoder turns spaces into "+".
            val term = enc(listOf(artist, title).filter { it.isNotBlank() }.joinToString(" ").trim())
            val url = URL("$searchUrl?term=$term&entity=song&limit=5")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 6000
                requestMethod = "GET"
            }
            try {
                // Non-2xx statuses count as transient, so rate limits or server errors are retried
                // on a later call instead of being cached as "no match".
                if (conn.responseCode !in 200..299) return FetchOutcome.Transient
                val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val results = JSONObject(json).optJSONArray("results") ?: return FetchOutcome.Empty
                if (results.length() == 0) return FetchOutcome.Empty
                var firstArtwork: String? = null
                for (i in 0 until results.length()) {
                    val r = results.optJSONObject(i) ?: continue
                    val art = r.optString("artworkUrl100", "")
                    if (art.isBlank()) continue
                    // The search returns 100px thumbnails; swapping the size token in the path
                    // asks for a 600px image. If the token is absent the URL stays unchanged.
                    val big = art.replace("100x100bb", "600x600bb")
                    // Remember the first result with artwork as a fallback, but keep scanning for
                    // one whose artist and title match.
                    if (firstArtwork == null) firstArtwork = big
                    if (matches(artist, title, r.optString("artistName", ""), r.optString("trackName", ""))) {
                        return FetchOutcome.Found(big)
                    }
                }
                if (firstArtwork != null) FetchOutcome.Found(firstArtwork) else FetchOutcome.Empty
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // No network / timeout / parse error → don't poison the cache.
            FetchOutcome.Transient
        }
    }

    /** True when the found iTunes entry plausibly is this track. */
    private fun matches(qArtist: String, qTitle: String, rArtist: String, rTrack: String): Boolean {
        // A blank query side is not checked, so a title-only query accepts any artist.
        val trackOk = qTitle.isBlank() || tokenOverlap(norm(qTitle), norm(rTrack)) >= MATCH_THRESHOLD
        val artistOk = qArtist.isBlank() || tokenOverlap(norm(qArtist), norm(rArtist)) >= MATCH_THRESHOLD
        return trackOk && artistOk
    }

    private const val MATCH_THRESHOLD = 0.5f

    /**
     * Keeps letters, decimal digits and spaces; every other run becomes one space, e.g.
     * "Don't-Stop!" turns into "don t stop".
     */
    private val NON_ALNUM = Regex("[^\\p{L}\\p{Nd} ]+")
    private val SPACES = Regex("\\s+")

    private fun norm(s: String): String =
        s.lowercase().replace('ё', 'е').replace(NON_ALNUM, " ").replace(SPACES, " ").trim()

    /** Fraction of query tokens present in the candidate string. */
    private fun tokenOverlap(query: String, candidate: String): Float {
        // Tokens shorter than 2 characters are ignored; if none remain, the overlap is 1 and that
        // side matches.
        val q = query.split(' ').filter { it.length >= 2 }
        if (q.isEmpty()) return 1f
        val c = candidate.split(' ').filter { it.length >= 2 }.toHashSet()
        if (c.isEmpty()) return 0f
        val hit = q.count { c.contains(it) }
        // Example: query "hey jude live", candidate "hey jude" gives 2 of 3 = 0.67, which passes
        // the 0.5 threshold.
        return hit.toFloat() / q.size
    }
}
