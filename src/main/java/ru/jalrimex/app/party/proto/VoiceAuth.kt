package ru.jalrimex.app.party.proto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256(token) over the 8-byte header prefix and the 960-byte PCM
 * payload, truncated to 32 bits, big-endian.
 *
 * A [VoiceAuth] holds a keyed [Mac] and is **not safe for concurrent use**:
 * callers must confine it to one thread or allocate separate instances.
 */
class VoiceAuth(token: String) {
    private val mac = Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(token.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    }

    /** Tag buf[0..8) + buf[12..972). */
    fun tag(buf: ByteArray): Int {
        // Clears any partial state left in the shared Mac, so each call tags only this buffer.
        mac.reset()
        mac.update(buf, 0, PartyConst.VOICE_HEADER_BYTES)
        // Bytes 8..11 are skipped because they hold the tag itself, so encode and decode hash the
        // same 968 bytes.
        mac.update(buf, 12, PartyConst.FRAME_BYTES)
        val d = mac.doFinal()
        // Keeps the first 4 digest bytes as a big-endian Int; masking stops sign extension of
        // negative bytes.
        return (d[0].toInt() and 0xFF).shl(24) or
            ((d[1].toInt() and 0xFF).shl(16)) or
            ((d[2].toInt() and 0xFF).shl(8)) or
            (d[3].toInt() and 0xFF)
    }
}
