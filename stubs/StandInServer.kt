// STAND-IN: the lyrics / alignment / cover server the app talks to can't be had here. This small
// loopback server answers the same requests (JalrimexApi and CoverArt) from local files, so runs and
// tests can go through the app's real network code. It is not the product's server.
//
// Files:
//   lyricsDir/"Artist - Title.lrc"     LRC lyrics (timed lines → level "karaoke")
//   lyricsDir/"Artist - Title.txt"     plain text, one line per lyric line (level "text")
//   lyricsDir/"Artist - Title.tr.txt"  optional translation: its n-th non-blank line translates the
//                                      n-th lyric line; sent only when the request asks translate=1
//   coverDir/"Artist - Title.png|jpg"  cover catalogue for /search, served back under /art/<file name>
// Artist and title are matched with case and whitespace ignored; .lrc wins over .txt.
//
// Protocol:
//   GET  /lyrics?artist=&title=&duration=<sec>&translate=0|1 → LyricsDoc JSON, or 404 {"level":"none"}.
//        An aligned document made for that song and duration is answered before the file's one.
//   POST /align?artist=&title=&duration=&language=&force=0|1 (body: audio bytes) → {"job_id":"N"};
//        empty body → 400 {"error":"empty_upload"}; already aligned and force=0 → {"status":"ready"}.
//   GET  /align/status?job=N → first {"status":"running"}, then {"status":"done"} (the aligned
//        document is made then: the song's lines timed evenly over the requested duration, words
//        evenly inside each line); no lyrics file for the song → {"status":"error","error":"no_lyrics"};
//        unknown job → 404 {"status":"job_not_found"}.
//   GET  /search?term=&limit= → {"results":[{"artistName","trackName","artworkUrl100"}]} (every term
//        word must occur in "artist title"); GET /art/<file> → the image.
// Command line: ru.jalrimex.stubs.StandInServer <lyricsDir> [coverDir] [port, default 8787].
package ru.jalrimex.stubs

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class StandInServer(
    private val lyricsDir: File,
    private val coverDir: File?,
    port: Int = 0,
) : NanoHTTPD("127.0.0.1", port) {

    val baseUrl: String get() = "http://127.0.0.1:$listeningPort"

    /** Points the app's network code at this server. */
    fun pointApp() {
        ru.jalrimex.app.net.JalrimexApi.baseUrl = baseUrl
        ru.jalrimex.app.net.CoverArt.searchUrl = "$baseUrl/search"
    }

    private class Line(val t: Long?, val orig: String)
    private class Job(val artist: String, val title: String, val durationSec: Long, var polls: Int = 0)

    private val jobs = ConcurrentHashMap<String, Job>()
    private val aligned = ConcurrentHashMap<String, List<Pair<Line, List<List<Long>>>>>()
    private val nextJob = AtomicInteger(1)

    override fun serve(session: IHTTPSession): Response {
        val p = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        return try {
            when {
                session.uri == "/lyrics" -> lyrics(p)
                session.uri == "/align" && session.method == Method.POST -> startAlign(session, p)
                session.uri == "/align/status" -> status(p["job"].orEmpty())
                session.uri == "/search" -> search(p)
                session.uri.startsWith("/art/") -> art(session.uri.removePrefix("/art/"))
                else -> json(Response.Status.NOT_FOUND, buildJsonObject { put("error", "no_such_path") })
            }
        } catch (e: Exception) {
            json(Response.Status.INTERNAL_ERROR, buildJsonObject { put("error", "server_error") })
        }
    }

    private fun json(status: Response.Status, o: JsonObject): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString())

    private fun norm(s: String) = s.lowercase().replace(Regex("\\s+"), "")
    private fun songKey(artist: String, title: String) = norm(artist) + "|" + norm(title)

    /** Finds "Artist - Title<suffix>" for the song in [dir]. */
    private fun find(dir: File?, artist: String, title: String, suffixes: List<String>): File? {
        val want = songKey(artist, title)
        for (suffix in suffixes) {
            dir?.listFiles()?.firstOrNull { f ->
                val n = f.name
                f.isFile && n.endsWith(suffix, ignoreCase = true) && !(suffix == ".txt" && n.endsWith(".tr.txt", true)) &&
                    n.dropLast(suffix.length).split(" - ", limit = 2).let { it.size == 2 && songKey(it[0], it[1]) == want }
            }?.let { return it }
        }
        return null
    }

    private val timeRe = Regex("""\[(\d+):(\d+(?:[.:]\d+)?)]""")

    /** The song's lines from its .lrc (timed) or .txt file; null when it has no file. */
    private fun songLines(artist: String, title: String): List<Line>? {
        val f = find(lyricsDir, artist, title, listOf(".lrc", ".txt")) ?: return null
        val out = mutableListOf<Line>()
        for (raw in f.readLines()) {
            val line = raw.trim()
            val tags = timeRe.findAll(line).toList()
            val body = timeRe.replace(line, "").trim()
            when {
                body.isEmpty() -> Unit
                tags.isNotEmpty() -> tags.forEach { m ->
                    val t = (m.groupValues[1].toLong() * 60 + m.groupValues[2].replace(':', '.').toDouble()) * 1000
                    out += Line(t.toLong(), body)
                }
                line.startsWith("[") && line.endsWith("]") -> Unit
                else -> out += Line(null, body)
            }
        }
        return out.sortedBy { it.t ?: Long.MAX_VALUE }.takeIf { it.isNotEmpty() }
    }

    private fun translation(artist: String, title: String): List<String> =
        find(lyricsDir, artist, title, listOf(".tr.txt"))?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: emptyList()

    private fun lyrics(p: Map<String, String>): Response {
        val artist = p["artist"].orEmpty()
        val title = p["title"].orEmpty()
        val tr = if (p["translate"] == "1") translation(artist, title) else emptyList()
        val al = aligned[songKey(artist, title) + "|" + p["duration"].orEmpty()]
        val lines = al ?: songLines(artist, title)?.map { it to emptyList<List<Long>>() }
            ?: return json(Response.Status.NOT_FOUND, buildJsonObject { put("level", "none") })
        val timed = lines.any { it.first.t != null }
        return json(Response.Status.OK, buildJsonObject {
            put("level", if (timed) "karaoke" else "text")
            putJsonArray("lines") {
                lines.forEachIndexed { i, (l, words) ->
                    addJsonObject {
                        l.t?.let { put("t", it) }
                        put("orig", l.orig)
                        tr.getOrNull(i)?.let { put("tr", it) }
                        if (words.isNotEmpty()) putJsonArray("words") { words.forEach { w -> addJsonArray { w.forEach { add(it) } } } }
                    }
                }
            }
        })
    }

    private fun startAlign(session: IHTTPSession, p: Map<String, String>): Response {
        // Reads (and drops) the uploaded audio; only its size matters here.
        var left = session.headers["content-length"]?.toLongOrNull() ?: 0L
        val size = left
        val buf = ByteArray(64 * 1024)
        while (left > 0) {
            val n = session.inputStream.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) break
            left -= n
        }
        if (size == 0L) return json(Response.Status.BAD_REQUEST, buildJsonObject { put("error", "empty_upload") })
        val artist = p["artist"].orEmpty()
        val title = p["title"].orEmpty()
        val dur = p["duration"]?.toLongOrNull() ?: 0L
        if (p["force"] != "1" && aligned.containsKey(songKey(artist, title) + "|" + dur)) {
            return json(Response.Status.OK, buildJsonObject { put("status", "ready") })
        }
        val id = nextJob.getAndIncrement().toString()
        jobs[id] = Job(artist, title, dur)
        return json(Response.Status.OK, buildJsonObject { put("job_id", id) })
    }

    private fun status(id: String): Response {
        val job = jobs[id] ?: return json(Response.Status.NOT_FOUND, buildJsonObject { put("status", "job_not_found") })
        val lines = songLines(job.artist, job.title)
            ?: return json(Response.Status.OK, buildJsonObject { put("status", "error"); put("error", "no_lyrics") })
        if (job.polls++ == 0) return json(Response.Status.OK, buildJsonObject { put("status", "running") })
        // Lines evenly over the duration, words evenly inside each line: [start, end, charFrom, charTo].
        val slot = job.durationSec * 1000 / lines.size
        aligned[songKey(job.artist, job.title) + "|" + job.durationSec] = lines.mapIndexed { i, l ->
            val start = i * slot
            val words = Regex("\\S+").findAll(l.orig).toList()
            val w = slot / words.size.coerceAtLeast(1)
            Line(start, l.orig) to words.mapIndexed { j, m ->
                listOf(start + j * w, start + (j + 1) * w, m.range.first.toLong(), m.range.last + 1L)
            }
        }
        return json(Response.Status.OK, buildJsonObject { put("status", "done") })
    }

    private val imageExt = listOf(".png", ".jpg", ".jpeg")

    private fun search(p: Map<String, String>): Response {
        val words = { s: String -> s.lowercase().split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.length >= 2 } }
        val term = words(p["term"].orEmpty())
        val limit = p["limit"]?.toIntOrNull() ?: 5
        val found = coverDir?.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { f ->
            val ext = imageExt.firstOrNull { f.name.endsWith(it, ignoreCase = true) } ?: return@mapNotNull null
            val parts = f.name.dropLast(ext.length).split(" - ", limit = 2)
            if (parts.size != 2 || term.isEmpty() || !words(parts[0] + " " + parts[1]).containsAll(term)) null
            else Triple(parts[0], parts[1], "$baseUrl/art/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"))
        }.take(limit)
        return json(Response.Status.OK, buildJsonObject {
            putJsonArray("results") {
                found.forEach { (a, t, url) ->
                    addJsonObject { put("artistName", a); put("trackName", t); put("artworkUrl100", url) }
                }
            }
        })
    }

    private fun art(name: String): Response {
        val f = coverDir?.listFiles()?.firstOrNull { it.isFile && it.name == name && imageExt.any { e -> name.endsWith(e, true) } }
            ?: return json(Response.Status.NOT_FOUND, buildJsonObject { put("error", "no_such_image") })
        val mime = if (name.endsWith(".png", true)) "image/png" else "image/jpeg"
        return newFixedLengthResponse(Response.Status.OK, mime, f.inputStream(), f.length())
    }

    companion object {
        /** Command line: <lyricsDir> [coverDir] [port, default 8787]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(File(args[0]), args.getOrNull(1)?.let(::File), args.getOrNull(2)?.toInt() ?: 8787)
            server.start(SOCKET_READ_TIMEOUT, false)
            println("stand-in server at ${server.baseUrl}")
        }
    }
}
