/*
 * Holds the party protocol's shared ports, size limits, timings and voice packet layout, plus the
 * JSON codec that tells control messages apart by their "type" field.
 */
package ru.jalrimex.app.party.proto

import kotlinx.serialization.json.Json

object PartyConst {
    const val DEFAULT_PORT = 48123
    const val PROTO_VERSION = 1
    const val MAX_LINE_BYTES = 256 * 1024
    const val CLIENT_TIMEOUT_MS = 15_000L

    // Голос: PCM16 моно 48 кГц, кадр 10 мс (960 B).
    const val SAMPLE_RATE = 48_000
    const val FRAME_MS = 10
    /**
     * Integer math: 48 000 × 10 ÷ 1000 comes out exact because the sample rate is a multiple of
     * 100.
     */
    const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000 // 480
    const val FRAME_BYTES = FRAME_SAMPLES * 2 // 960

    // Период рассылки playState.
    const val PLAYSTATE_PERIOD_MS = 300L
    // Таймаут ожидания оценок.
    const val SCORES_TIMEOUT_MS = 5_000L
    const val MAX_SINGERS = 4
    // HTTP-порт для раздачи трека.
    const val TRACK_HTTP_PORT = 48124
    const val VOICE_HEADER_BYTES = 8
    const val VOICE_MAGIC: Byte = 0x4C // 'L'
    const val VOICE_TAG_BYTES = 4
    const val VOICE_PACKET_BYTES = VOICE_HEADER_BYTES + FRAME_BYTES + VOICE_TAG_BYTES // 972

    /**
     * When decoding, unknown keys are skipped. When encoding, fields equal to their defaults are
     * still written.
     */
    val json = Json {
        ignoreUnknownKeys = true
        classDiscriminator = "type"
        encodeDefaults = true
    }

}
