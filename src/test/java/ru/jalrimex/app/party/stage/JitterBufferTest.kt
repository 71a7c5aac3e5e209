package ru.jalrimex.app.party.stage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JitterBufferTest {
    /** A frame whose every sample is [v]; [first] reads a frame's first sample back. */
    private fun frame(v: Int) = ByteArray(960) { if (it % 2 == 0) (v and 0xFF).toByte() else (v shr 8).toByte() }
    /**
     * The sample is rebuilt as a signed short, so negative values read back negative; a null frame
     * reads as null.
     */
    private fun first(f: ByteArray?) = f?.let { ((it[0].toInt() and 0xFF) or (it[1].toInt() shl 8)).toShort().toInt() }

    @Test fun reordersAcrossTheWrapAndDropsDuplicatesAndLateFrames() {
        val jb = JitterBuffer()
        // Sequence numbers wrap at 65536, so 0 follows 65535. The second 65534 is a duplicate, and
        // the first copy is the one kept.
        jb.push(65534, frame(1)); jb.push(65534, frame(9)); jb.push(0, frame(3))
        assertNull(jb.pop()) // a duplicate does not count toward the prebuffer
        jb.push(65535, frame(2))
        // Once 65535 arrives, three distinct frames are held and they play in wrapped sequence
        // order.
        assertEquals(listOf(1, 2, 3), List(3) { first(jb.pop()) })
        jb.push(65535, frame(7)) // late: already played
        jb.push(1, frame(4))
        assertEquals(4, first(jb.pop()))
    }

    @Test fun holesAreSkippedAndUnderrunsFadeThenDeepen() {
        val jb = JitterBuffer()
        jb.push(0, frame(1000)); jb.push(2, frame(2000)); jb.push(3, frame(3000))
        assertEquals(listOf(1000, 500, 2000, 3000), List(4) { first(jb.pop()) }) // seq 1 missing: half of the last
        // Empty buffer: the last frame fades by halves for three frames, then silence.
        assertEquals(listOf(1500, 750, 375, 0, 0), List(5) { first(jb.pop()) })
        // One underrun leaves the prebuffer at the three frames that playback started with.
        assertEquals(3, jb.targetFrames)
        jb.push(4, frame(10)); jb.pop()
        jb.pop() // the second underrun grows the prebuffer
        assertEquals(4, jb.targetFrames)
    }
}
