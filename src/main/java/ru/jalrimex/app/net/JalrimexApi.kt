/*
 * Talks to the lyrics and alignment server through HttpURLConnection. Each call runs on the IO
 * dispatcher and disconnects in finally. open builds the URL from the current baseUrl and the
 * encoded parameters. body, obj and str turn a response into an optional JSON object, so callers
 * can branch on fields instead of catching parse errors. lyrics reports failure by throwing
 * IOException, while startAlign and alignStatus fold network failures into their return values.
 * humanAlignError maps both server codes and local codes to user messages.
 */
package ru.jalrimex.app.net

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.jalrimex.app.data.LyricsDoc

/** Ответ на запуск выравнивания: уже готово, ошибка или номер задания для опроса. */
sealed interface AlignStartResult {
    data object Ready : AlignStartResult
    data class Error(val message: String) : AlignStartResult
    data class Job(val id: String) : AlignStartResult
}

/**
 * Сервер текстов и выравнивания.
 * GET  {baseUrl}/lyrics?artist=&title=&duration=<сек>&translate=0|1 → LyricsDoc (JSON), 404 — текста нет;
 * POST {baseUrl}/align?artist=&title=&duration=&language=&force=0|1, тело — байты аудиофайла →
 *      {"status":"ready"} | {"job_id":"…"} | {"error":"код"};
 * GET  {baseUrl}/align/status?job=<id> → {"status":"running|done|error|job_not_found","error":"код"?}.
 */
object JalrimexApi {

    /** Адрес сервера (настройка); по умолчанию — этот же компьютер. */
    @Volatile
    var baseUrl: String = "http://127.0.0.1:8787"

    /**
     * Unknown fields in server answers are skipped, so extra fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun open(path: String, query: List<Pair<String, String?>>, readTimeoutMs: Int = 15000): HttpURLConnection {
        val q = query.filter { it.second != null }.joinToString("&") { "${it.first}=${enc(it.second!!)}" }
        return (URL("${baseUrl.trimEnd('/')}$path?$q").openConnection() as HttpURLConnection).apply {
            // Connecting may take up to 6 s. The read timeout is set per call and defaults to 15
            // s.
            connectTimeout = 6000
            readTimeout = readTimeoutMs
        }
    }

    /**
     * Codes of 400 and above are read from errorStream so error JSON can still be parsed. A
     * missing stream gives an empty string.
     */
    private fun HttpURLConnection.body(): String =
        (if (responseCode < 400) inputStream else errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

    /**
     * Text that is not JSON, or JSON that is not an object, gives null instead of an exception.
     */
    private fun obj(text: String): JsonObject? = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()

    /**
     * A JSON null value gives null.
     */
    private fun JsonObject.str(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

    /**
     * Текст песни. null — у сервера текста нет; IOException — сервер недоступен или ответил ошибкой.
     */
    suspend fun lyrics(artist: String, title: String, durationSec: Long, translate: Boolean = false): LyricsDoc? =
        withContext(Dispatchers.IO) {
            val conn = open(
                "/lyrics",
                listOf("artist" to artist, "title" to title, "duration" to "$durationSec", "translate" to if (translate) "1" else "0")
            )
            try {
                // Reading responseCode sends the request and waits for the reply.
                val code = conn.responseCode
                if (code == 404) return@withContext null
                if (code !in 200..299) throw IOException("HTTP $code")
                // A malformed body makes the decoder throw a SerializationException, which is an
                // IllegalArgumentException. It is rethrown as IOException, so callers handle a
                // single failure type.
                val doc = try {
                    json.decodeFromString(LyricsDoc.serializer(), conn.body())
                } catch (e: IllegalArgumentException) {
                    throw IOException("bad lyrics answer", e)
                }
                // A document with level none or with no lines is reported as null, the same as a
                // 404.
                doc.takeIf { it.level != "none" && it.lines.isNotEmpty() }
            } finally {
                conn.disconnect()
            }
        }

    /** Отправляет аудиофайл на выравнивание текста. */
    suspend fun startAlign(
        artist: String, title: String, durationSec: Long, file: File, language: String?, force: Boolean,
    ): AlignStartResult = withContext(Dispatchers.IO) {
        // A missing file is reported without any network call.
        if (!file.isFile) return@withContext AlignStartResult.Error(humanAlignError("file_missing"))
        try {
            // Open failures land in the outer catch, including a MalformedURLException from a bad
            // baseUrl, which is an IOException, and they are reported as network errors. The read
            // timeout here is 60 s instead of the default.
            val conn = open(
                "/align",
                listOf(
                    "artist" to artist, "title" to title, "duration" to "$durationSec",
                    "language" to language, "force" to if (force) "1" else "0"
                ),
                readTimeoutMs = 60000
            )
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                // Fixed-length mode streams the file directly, without buffering the whole upload
                // in memory first.
                conn.setFixedLengthStreamingMode(file.length())
                conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                val code = conn.responseCode
                val o = obj(conn.body())
                val err = o?.str("error")
                val job = o?.str("job_id")
                // An error field wins even on a 2xx code, and a job id takes precedence over
                // status ready. For example, a 500 with a non-JSON body falls through to http_500,
                // which is shown as «Ошибка сервера (http_500)».
                when {
                    err != null -> AlignStartResult.Error(humanAlignError(err))
                    code in 200..299 && job != null -> AlignStartResult.Job(job)
                    code in 200..299 && o?.str("status") == "ready" -> AlignStartResult.Ready
                    else -> AlignStartResult.Error(humanAlignError("http_$code"))
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            // Any I/O failure during connect, upload or reading becomes the network message.
            AlignStartResult.Error(humanAlignError("network"))
        }
    }

    /**
     * Статус задания: ("done", null), ("error", код), ("job_not_found", null) или прочее — ещё идёт.
     * Нет связи — ("unreachable", null): опрос продолжается.
     */
    suspend fun alignStatus(jobId: String): Pair<String, String?> = withContext(Dispatchers.IO) {
        try {
            val conn = open("/align/status", listOf("job" to jobId))
            try {
                val code = conn.responseCode
                val o = obj(conn.body())
                // A status field in the body wins. Without one, a 404 means job_not_found, and
                // anything else is treated as unreachable. For example, a 502 with an HTML body
                // gives unreachable, and polling goes on.
                val status = o?.str("status") ?: if (code == 404) "job_not_found" else "unreachable"
                status to o?.str("error")
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            "unreachable" to null
        }
    }

    /** Код ошибки сервера → сообщение для пользователя. */
    fun humanAlignError(code: String): String = when (code) {
        "no_lyrics" -> "На сервере нет текста этой песни — добавьте свой текст"
        "empty_upload", "bad_audio" -> "Сервер не смог прочитать аудиофайл"
        "file_missing" -> "Файл трека не найден на устройстве"
        "job_not_found" -> "Сервер потерял задание — попробуйте ещё раз"
        "network" -> "Нет связи с сервером"
        else -> "Ошибка сервера ($code)"
    }
}
