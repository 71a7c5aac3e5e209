/*
 * Unit tests for the party protocol: join-link parsing and its outcomes, voice packets with an
 * authentication tag, and the JSON-lines reader and writer.
 */
package ru.jalrimex.app.party.proto

import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtoRulesTest {
    private fun parse(q: String) = JoinInfo.parseDetailed("jalrimex://join?$q")

    @Test fun joinLinkParsing() {
        val info = JoinInfo("192.168.1.5", 48123, "abc123", "У Маши & Co")
        // toUri must percent-encode the "&" and the Cyrillic in the room name so the link parses
        // back to the same value.
        assertEquals(JoinParse.Ok(info), JoinInfo.parseDetailed(info.toUri()))
        // Without n, the room name defaults to "Лирой".
        assertEquals("Лирой", (parse("v=1&h=h&p=1&t=t") as JoinParse.Ok).info.roomName)
        // A version other than 1 gets its own result, BadVersion. A missing or non-numeric v is a
        // plain BadFormat.
        assertEquals(JoinParse.BadVersion, parse("v=2&h=h&p=1&t=t"))
        // A missing host, an empty token, a port outside 1..65535 or non-numeric, and a broken
        // percent escape are all BadFormat.
        for (bad in listOf("h=h&p=1&t=t", "v=x&h=h&p=1&t=t", "v=1&p=1&t=t", "v=1&h=h&p=1&t=", "v=1&h=h&p=0&t=t",
            "v=1&h=h&p=65536&t=t", "v=1&h=h&p=80a&t=t", "v=1&h=h&p=1&t=t&n=%ZZ")) assertEquals(bad, JoinParse.BadFormat, parse(bad))
        // The https scheme is refused even with a valid query.
        assertEquals(JoinParse.BadFormat, JoinInfo.parseDetailed("https://join?v=1&h=h&p=1&t=t"))
    }

    @Test fun voicePacketsAreAuthenticatedAndSized() {
        val auth = VoiceAuth("tok")
        val pcm = ByteArray(960) { it.toByte() }
        // 960 PCM bytes need a buffer of exactly 972.
        val buf = ByteArray(972)
        assertTrue(VoicePacket.encode(3, 0xBEEF, 0x1_0000_0005L, pcm, buf, auth))
        val d = VoicePacket.decode(buf, 972, auth)!!
        // A timestamp of 0x1_0000_0005 decodes as 5, so only its low 32 bits travel.
        assertEquals(Triple(3, 0xBEEF, 5L), Triple(d.singerId, d.seq, d.tsMs))
        assertArrayEquals(pcm, d.pcm)
        // A different key fails the tag, and one byte short fails the size check.
        assertNull(VoicePacket.decode(buf, 972, VoiceAuth("other")))
        assertNull(VoicePacket.decode(buf, 971, auth))
        // Changing one byte near the start, in the middle or at the end makes decode refuse the
        // packet.
        for (at in listOf(2, 500, 971)) assertNull(VoicePacket.decode(buf.copyOf().also { it[at] = (it[at] + 1).toByte() }, 972, auth))
        // Singer ids outside 1..4 are refused even with a valid tag.
        assertTrue(VoicePacket.encode(5, 1, 0, pcm, buf, auth))
        // Encode accepts singer 5, but decode refuses it.
        assertNull(VoicePacket.decode(buf, 972, auth))
        val untouched = ByteArray(972)
        assertFalse(VoicePacket.encode(1, 1, 0, ByteArray(959), untouched, auth))
        assertFalse(VoicePacket.encode(1, 1, 0, pcm, ByteArray(971), auth))
        // Wrong PCM or buffer sizes return false and leave the buffer unwritten.
        assertArrayEquals(ByteArray(972), untouched)
    }

    @Test fun jsonlSkipsJunkAndBoundsLines() {
        val w = StringWriter()
        Jsonl.writeMsg(w, Seek(42))
        // One compact JSON object per line, with the type first and a newline at the end.
        assertEquals("{\"type\":\"seek\",\"posMs\":42}\n", w.toString())
        // Blank lines, CRLF endings, non-JSON text and an unknown type are skipped. The unknown
        // field "x" is ignored, and Hello's first field, absent from the line, takes 1.
        val text = "\n  \r\nnot json\n{\"type\":\"nope\"}\r\n{\"type\":\"hello\",\"token\":\"t\",\"deviceId\":\"d\",\"name\":\"n\",\"x\":1}\r\n" +
            "{\"type\":\"denied\",\"reason\":\"room_full\"}"
        val r = BufferedReader(StringReader(text))
        assertEquals(Hello(1, "t", "d", "n"), Jsonl.readMsg(r))
        assertEquals(Denied("room_full"), Jsonl.readMsg(r)) // the last line needs no newline
        assertNull(Jsonl.readMsg(r))
        // A line of 262,145 characters with no newline throws instead of being read whole.
        assertThrows(IOException::class.java) { Jsonl.readMsg(BufferedReader(StringReader("x".repeat(262_145)))) }
    }
}
