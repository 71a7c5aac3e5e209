/*
 * Builds and reads invitation URIs. parseDetailed checks the prefix, splits the query into
 * URL-decoded pairs, and reports a JoinParse result, which parse reduces to the info or null.
 */
package ru.jalrimex.app.party.proto

import java.net.URLDecoder
import java.net.URLEncoder

/** Данные приглашения. Формат: jalrimex://join?v=1&h=<host>&p=<port>&t=<token>&n=<имя> */
data class JoinInfo(
    val host: String,
    val port: Int,
    val token: String,
    val roomName: String,
) {
    /**
     * Only the room name is URL-encoded; host and token are written unchanged.
     */
    fun toUri(): String =
        "jalrimex://join?v=1&h=$host&p=$port&t=$token&n=${URLEncoder.encode(roomName, "UTF-8")}"

    companion object {
        fun parse(uri: String): JoinInfo? = (parseDetailed(uri) as? JoinParse.Ok)?.info

        fun parseDetailed(uri: String): JoinParse {
            return try {
                if (!uri.startsWith("jalrimex://join?")) return JoinParse.BadFormat
                // Pairs with no '=' or an empty key are dropped, and a repeated key keeps its last
                // value.
                val params = uri.substringAfter('?').split('&').mapNotNull {
                    val i = it.indexOf('='); if (i <= 0) null
                    else it.take(i) to URLDecoder.decode(it.substring(i + 1), "UTF-8")
                }.toMap()
                val v = params["v"]?.toIntOrNull() ?: return JoinParse.BadFormat
                // A numeric version other than 1 is reported as BadVersion, not BadFormat.
                if (v != 1) return JoinParse.BadVersion
                val info = JoinInfo(
                    host = params["h"]?.takeIf { it.isNotBlank() } ?: return JoinParse.BadFormat,
                    port = params["p"]?.toIntOrNull() ?: return JoinParse.BadFormat,
                    token = params["t"]?.takeIf { it.isNotBlank() } ?: return JoinParse.BadFormat,
                    roomName = params["n"] ?: "Лирой",
                )
                // Ports outside 1..65535 are rejected, and any thrown exception, such as a bad
                // percent escape, also yields BadFormat.
                if (info.port !in 1..65535) JoinParse.BadFormat else JoinParse.Ok(info)
            } catch (_: Throwable) { JoinParse.BadFormat }
        }
    }
}
