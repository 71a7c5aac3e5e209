// Stand-in for the phone's parts under Robolectric (the host here): media library, microphone,
// Wi-Fi address, device id and the manifest providers Android would create.
// Used by the start (AppStart) and by the tests.
package ru.jalrimex.stubs

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Environment
import android.provider.Settings
import androidx.startup.InitializationProvider
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

object Device {
    /**
     * One shared storage, as on a phone (the folder picker's "primary:" and the public Music folder);
     * its Music folder holds a copy of [source] with its subfolders; MediaStore lists them.
     */
    @Suppress("DEPRECATION")
    fun mediaLibrary(source: File?): File {
        val storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }
        source?.takeIf { it.isDirectory }?.copyRecursively(music, overwrite = true)
        MediaStoreStandIn.dir = music
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        return music
    }

    /** Microphone samples: 16-bit mono PCM looped (from a WAV's data chunk), or silence. */
    fun microphone(samples: ShortArray?) {
        val src = samples?.takeIf { it.isNotEmpty() } ?: ShortArray(4800)
        val perRecord = HashMap<Any, Source>()
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(perRecord) { perRecord.getOrPut(rec) { Source(src, rec.sampleRate) } } }
    }

    fun wavSamples(f: File): ShortArray {
        val bytes = f.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var p = 12
        while (p + 8 <= b.limit()) {
            val id = String(bytes, p, 4); val len = b.getInt(p + 4)
            if (id == "data") { b.position(p + 8); return ShortArray(minOf(len, b.remaining()) / 2) { b.short } }
            p += 8 + len
        }
        return ShortArray(0)
    }

    private class Source(private val s: ShortArray, private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var pos = 0
        private var given = 0L
        private val t0 = System.nanoTime()
        /** A read returns when its samples would have been recorded, as a real microphone's does. */
        private fun pace(samples: Int) {
            given += samples
            // Each short counts as one frame at the record's rate, as for mono. A real stereo
            // record fills two shorts per frame.
            val aheadNs = given * 1_000_000_000L / rate - (System.nanoTime() - t0)
            if (aheadNs > 0) Thread.sleep(aheadNs / 1_000_000, (aheadNs % 1_000_000).toInt())
        }
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // This sleeps even when isBlocking is false. A real AudioRecord's non-blocking read
            // returns at once with what it has.
            pace(sizeInShorts)
            for (i in 0 until sizeInShorts) { audioData[offsetInShorts + i] = s[pos]; pos = (pos + 1) % s.size }
            return sizeInShorts
        }
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            pace(sizeInBytes / 2)
            var i = 0
            while (i + 1 < sizeInBytes) {
                val v = s[pos].toInt(); pos = (pos + 1) % s.size
                audioData[offsetInBytes + i] = (v and 0xff).toByte(); audioData[offsetInBytes + i + 1] = (v shr 8).toByte(); i += 2
            }
            return i
        }
    }

    /** Wi-Fi connected with address 127.0.0.1 (loopback stands for the party's LAN). */
    fun wifiLoopback(app: Application) {
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wm).setConnectionInfo(info)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork ?: return
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8)); interfaceName = "wlan0"
        })
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** Each started phone's own ANDROID_ID (16 hex digits, fresh per start), as real phones differ. */
    fun ownDeviceId(app: Application) {
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    /** The manifest's androidx.startup provider (WorkManager's initializer), as Android would create it. */
    fun startupProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.jalrimex.app.androidx-startup")
    }

    /** Moves the clock in small steps with a short real sleep, so player and network threads run. */
    fun advance(ms: Long, stepMs: Long = 10, realSleepMs: Long = 2) {
        var left = ms
        while (left > 0) {
            val s = minOf(stepMs, left)
            ShadowLooper.idleMainLooper(s, TimeUnit.MILLISECONDS)
            if (realSleepMs > 0) Thread.sleep(realSleepMs)
            left -= s
        }
        ShadowLooper.idleMainLooper()
    }
}
