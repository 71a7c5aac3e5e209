/*
 * Frames party messages as newline-delimited JSON. writeMsg writes one encoded message per line
 * and flushes. readMsg reads length-capped lines until one decodes, so malformed input is dropped
 * instead of ending the stream.
 */
package ru.jalrimex.app.party.proto

import java.io.BufferedReader
import java.io.IOException
import java.io.Writer

object Jsonl {
    fun encode(msg: PartyMsg): String = PartyConst.json.encodeToString(PartyMsg.serializer(), msg)

    /**
     * Any decode failure becomes null, which readMsg treats as a line to skip.
     */
    fun parse(line: String): PartyMsg? = runCatching {
        PartyConst.json.decodeFromString(PartyMsg.serializer(), line)
    }.getOrNull()

    /** Reads lines, skipping blank and unparsable ones; returns null at EOF. */
    fun readMsg(reader: BufferedReader): PartyMsg? {
        while (true) {
            val line = reader.readBoundedLine() ?: return null
            if (line.isBlank()) continue
            parse(line)?.let { return it }
        }
    }

    /** Writes one message + \n and flushes. */
    fun writeMsg(writer: Writer, msg: PartyMsg) {
        writer.write(encode(msg))
        writer.write("\n")
        writer.flush()
    }

    private fun BufferedReader.readBoundedLine(): String? {
        val line = StringBuilder()
        while (true) {
            val ch = read()
            when {
                // At end of stream, a partial last line without a newline is still returned; null
                // comes back only when nothing was read.
                ch < 0 -> return if (line.isEmpty()) null else line.toString()
                ch == '\n'.code -> return line.toString()
                // Carriage returns are dropped wherever they appear, so CRLF lines read the same
                // as LF lines.
                ch == '\r'.code -> Unit
                else -> {
                    line.append(ch.toChar())
                    if (line.length > PartyConst.MAX_LINE_BYTES) {
                        throw IOException("line too long: >${PartyConst.MAX_LINE_BYTES}")
                    }
                }
            }
        }
    }
}
