package ru.jalrimex.app.party.stage

import ru.jalrimex.app.party.proto.PartyConst

/**
 * Playout-джиттер-буфер одного певца (чистый Kotlin, без Android API).
 * Кадры по 960 B PCM s16le mono 48k (10 мс).
 *
 *  - реордер и дубли — кольцевое окно слотов по seq (mod 2^16); поздние и
 *    повторные фреймы отбрасываются, уход дальше окна сбрасывает буфер;
 *  - старт ждёт prebuffer из targetFrames фреймов;
 *  - пустой буфер — underrun, nextSeq стоит на месте; дыра при непустом
 *    буфере — nextSeq сдвигается на 1;
 *  - adaptive-глубина: каждый второй underrun поднимает targetFrames (до
 *    maxTarget); 100 подряд удачных pop'ов обнуляют счётчик underrun'ов;
 *  - недостающий фрейм → PLC: до maxPlcRun фреймов, каждый вдвое тише
 *    предыдущего, после — тишина.
 */
class JitterBuffer(
    private val frameBytes: Int = PartyConst.FRAME_BYTES,
    private val capacity: Int = 16,
    private val initialTarget: Int = 3,     // prebuffer: фреймов до старта
    private val maxTarget: Int = 8,         // потолок adaptive-глубины
    private val maxPlcRun: Int = 3,         // фреймов PLC подряд до тишины
) {
    private val slots = arrayOfNulls<ByteArray>(capacity)
    private val slotSeq = IntArray(capacity) { -1 }
    private var nextSeq: Int = -1
    private var buffered = 0
    private var primed = false
    private var healthyRun = 0
    private var underrunStreak = 0
    private var inUnderrun = false
    private var plcRun = 0
    private var lastOut: ByteArray? = null
    var targetFrames: Int = initialTarget
        private set

    /** Положить фрейм; seq берётся по модулю 2^16. Поздние фреймы и дубли — молча. */
    @Synchronized
    fun push(seq: Int, pcm: ByteArray) {
        // Sequence numbers wrap at 65536, so 65535 is followed by 0.
        val s = seq and 0xFFFF
        // The first frame ever pushed sets the playout start.
        if (nextSeq < 0) nextSeq = s
        when (seqDelta(s, nextSeq)) {
            in Int.MIN_VALUE until 0 -> return      // поздний фрейм
            in 0 until capacity -> Unit
            else -> {
                // уехали дальше окна: сброс, старт с этого фрейма
                clearSlots()
                nextSeq = s
                plcRun = 0
            }
        }
        // Slot index is seq mod capacity; with a 16-slot window each live seq maps to a distinct
        // slot.
        val idx = s % capacity
        val occupant = slots[idx]
        // An occupied slot with a different seq is overwritten without changing buffered.
        if (occupant != null && slotSeq[idx] == s) return   // дубль внутри окна
        if (occupant == null) buffered++
        slots[idx] = pcm.copyOf()
        slotSeq[idx] = s
    }

    /** Следующий фрейм. null → буфер ещё набирает prebuffer. */
    @Synchronized
    fun pop(): ByteArray? {
        if (!primed) {
            // Prebuffer is checked before the first output and again after an underrun deepens it.
            if (buffered < targetFrames) return null
            primed = true
        }
        val expected = nextSeq
        val idx = (expected and 0xFFFF) % capacity
        val frame = slots[idx]
        if (frame != null && slotSeq[idx] == expected) {
            slots[idx] = null
            buffered--
            nextSeq = (expected + 1) and 0xFFFF
            plcRun = 0
            inUnderrun = false
            healthyRun++
            if (healthyRun >= 100) {
                underrunStreak = 0
                healthyRun = 0  // серия удачных pop'ов обнуляет счётчик underrun'ов
            }
            lastOut = frame
            return frame
        }
        // Пустой буфер — underrun, ждём ожидаемый seq на месте.
        // Дыра при непустом буфере — пропускаем этот seq.
        if (buffered == 0) {
            if (!inUnderrun) {
                inUnderrun = true
                healthyRun = 0
                // Counts distinct underrun episodes, not pops: inUnderrun stays set until a real
                // frame arrives.
                if (++underrunStreak >= 2) {            // второй underrun — растим глубину
                    targetFrames = minOf(targetFrames + 1, maxTarget)
                    underrunStreak = 0
                    primed = false                      // prebuffer набирается заново на новую глубину
                }
            }
        } else {
            // A missing frame with later ones waiting is skipped; an empty buffer keeps nextSeq so
            // a late frame still plays.
            nextSeq = (expected + 1) and 0xFFFF
        }
        if (plcRun < maxPlcRun) {                       // короткий хвост в полгромкости — не клик
            plcRun++
            val prev = lastOut ?: ByteArray(frameBytes)
            // Each concealment frame halves the last output: full, 1/2, 1/4, 1/8, then silence.
            val attenuated = halfAmplitude(prev)
            lastOut = attenuated
            return attenuated
        }
        return ByteArray(frameBytes)                    // тишина от певца; кольцо не трогаем
    }

    /** Сброс к начальному состоянию. */
    @Synchronized
    fun reset() {
        clearSlots()
        nextSeq = -1
        primed = false
        targetFrames = initialTarget
        plcRun = 0
        lastOut = null
        inUnderrun = false
        underrunStreak = 0
    }

    private fun clearSlots() {
        slots.fill(null)
        slotSeq.fill(-1)
        buffered = 0
    }

    private fun halfAmplitude(src: ByteArray): ByteArray {
        val out = ByteArray(src.size)
        var i = 0
        while (i + 1 < src.size) {
            // Integer division rounds toward zero, so the signal decays to 0 without a negative
            // offset.
            val s = ((src[i].toInt() and 0xFF) or (src[i + 1].toInt() shl 8)).toShort().toInt() / 2
            out[i] = (s and 0xFF).toByte()
            out[i + 1] = ((s shr 8) and 0xFF).toByte()
            i += 2
        }
        return out
    }

    /** Знаковая дельта по модулю 2^16: -32768..32767 */
    private fun seqDelta(a: Int, b: Int): Int = (((a - b) + 32768) and 0xFFFF) - 32768
}
