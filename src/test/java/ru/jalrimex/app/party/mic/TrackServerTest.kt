/*
 * Tests TrackServer on its fixed port 48124. Only ids passed to allow are served, and HTTP Range
 * requests are answered with 206 and a Content-Range header. Requests for unknown ids get 404, and
 * impossible ranges get 416.
 */
package ru.jalrimex.app.party.mic

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalrimex.stubs.Device

@RunWith(RobolectricTestRunner::class)
class TrackServerTest {
    private val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    @Test fun servesOnlyAllowedTracksAndHonoursRanges() {
        // Bytes follow the index, so a wrong slice offset would fail the comparison.
        val bytes = ByteArray(1000) { (it * 7).toByte() }
        File(app.cacheDir, "lib").apply { mkdirs(); File(this, "A - One.wav").writeBytes(bytes) }.let(Device::mediaLibrary)
        val server = TrackServer(app)
        // HttpURLConnection throws from inputStream on 4xx codes, so error bodies are read from
        // errorStream.
        fun get(id: Int, range: String?): Triple<Int, String?, ByteArray> {
            val c = URL("http://127.0.0.1:48124/track/$id").openConnection() as HttpURLConnection
            range?.let { c.setRequestProperty("Range", it) }
            val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes() }
            return Triple(c.responseCode, c.getHeaderField("Content-Range"), body)
        }
        try {
            server.allow(1)
            // Id 2 was never allowed, so the answer is 404.
            assertEquals(404, get(2, null).first)
            assertArrayEquals(bytes, get(1, null).third)
            // The three ranges are open-ended, closed, and running past the end; the last is
            // clamped to 990-999 of 1000.
            for ((range, want) in listOf("bytes=200-" to 200..999, "bytes=100-199" to 100..199, "bytes=990-5000" to 990..999)) {
                val (code, cr, body) = get(1, range)
                assertEquals(206 to "bytes ${want.first}-${want.last}/1000", code to cr)
                assertArrayEquals(bytes.sliceArray(want), body)
            }
            for (bad in listOf("bytes=1000-", "bytes=300-200")) assertEquals(416 to "bytes */1000", get(1, bad).let { it.first to it.second })
        } finally { server.stopSafely() }
    }
}
