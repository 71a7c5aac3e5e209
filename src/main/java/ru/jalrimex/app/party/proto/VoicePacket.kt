/*
 * Packs one PCM frame into a fixed-size packet with a 12-byte big-endian header, and unpacks it
 * again. encode writes the magic, singer id, sequence and timestamp, copies the PCM in at byte 12,
 * then fills bytes 8..11 with the VoiceAuth tag. decode checks the length, magic, singer range and
 * tag before it parses any field.
 */
package ru.jalrimex.app.party.proto

/**
 * 12-byte big-endian header + 960-byte PCM -> 972-byte authenticated packet.
 */
object VoicePacket {
    data class Decoded(
        val singerId: Int,
        val seq: Int,
        val tsMs: Long,
        val pcm: ByteArray, // 960 bytes
    )

    /**
     * @param out buffer of at least 972 bytes that receives the packet.
     */
    fun encode(
        singerId: Int,
        seq: Int,
        tsMs: Long,
        pcm: ByteArray,
        out: ByteArray,
        auth: VoiceAuth,
    ): Boolean {
        if (pcm.size != PartyConst.FRAME_BYTES || out.size < PartyConst.VOICE_PACKET_BYTES) return false
        out[0] = PartyConst.VOICE_MAGIC
        out[1] = singerId.toByte()
        /**
         * Only the low 16 bits of seq survive, so 65537 encodes as 1.
         */
        out[2] = ((seq ushr 8) and 0xFF).toByte()
        out[3] = (seq and 0xFF).toByte()
        /**
         * Only the low 32 bits of tsMs are kept, and decode reads them back unsigned, so
         * 4294967306 comes back as 10.
         */
        val ts = tsMs.toInt()
        out[4] = ((ts ushr 24) and 0xFF).toByte()
        out[5] = ((ts ushr 16) and 0xFF).toByte()
        out[6] = ((ts ushr 8) and 0xFF).toByte()
        out[7] = (ts and 0xFF).toByte()
        // bytes [8..11] are the HMAC slot: skipped here, computed last
        pcm.copyInto(out, 12)
        /**
         * The tag is computed only after the header and PCM are written, since it covers both.
         */
        val tag = auth.tag(out)
        out[8] = ((tag ushr 24) and 0xFF).toByte()
        out[9] = ((tag ushr 16) and 0xFF).toByte()
        out[10] = ((tag ushr 8) and 0xFF).toByte()
        out[11] = (tag and 0xFF).toByte()
        return true
    }

    fun decode(buf: ByteArray, len: Int, auth: VoiceAuth): Decoded? {
        if (len != PartyConst.VOICE_PACKET_BYTES || buf[0] != PartyConst.VOICE_MAGIC) return null
        val singerId = buf[1].toInt() and 0xFF
        // valid singer ids are 1..4
        if (singerId < 1 || singerId > PartyConst.MAX_SINGERS) return null
        val tag = ((buf[8].toInt() and 0xFF).shl(24)) or
            ((buf[9].toInt() and 0xFF).shl(16)) or
            ((buf[10].toInt() and 0xFF).shl(8)) or
            (buf[11].toInt() and 0xFF)
        if (auth.tag(buf) != tag) return null
        val seq = ((buf[2].toInt() and 0xFF).shl(8)) or (buf[3].toInt() and 0xFF)
        val tsMs = ((buf[4].toLong() and 0xFF).shl(24)) or
            ((buf[5].toLong() and 0xFF).shl(16)) or
            ((buf[6].toLong() and 0xFF).shl(8)) or
            (buf[7].toLong() and 0xFF)
        // copyOfRange gives Decoded its own PCM array, so buf may be reused afterwards.
        return Decoded(singerId, seq, tsMs, buf.copyOfRange(12, PartyConst.VOICE_PACKET_BYTES))
    }
}
