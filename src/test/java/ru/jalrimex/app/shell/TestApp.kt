package ru.jalrimex.app

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.datastore.preferences.core.edit
import ru.jalrimex.app.data.jalrimexDataStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import ru.jalrimex.stubs.Device

val app: Application get() = ApplicationProvider.getApplicationContext()

/** 16-bit PCM WAV sine tone. */
fun writeWav(f: File, seconds: Double, rate: Int = 44100, channels: Int = 2, hz: Double = 440.0): File {
    f.parentFile?.mkdirs()
    val frames = (seconds * rate).toInt()
    val dataLen = frames * channels * 2
    // The header is 44 bytes. The RIFF size excludes its first 8 bytes, giving 36 plus the data
    // length.
    val bb = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN)
    bb.put("RIFF".toByteArray()).putInt(36 + dataLen).put("WAVE".toByteArray())
    // The fmt chunk is 16 bytes long. Format 1 is integer PCM, byte rate is rate × channels × 2,
    // and block align is channels × 2.
    bb.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
        .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
    bb.put("data".toByteArray()).putInt(dataLen)
    for (i in 0 until frames) {
        // The amplitude is 12000 out of 32767, and every channel gets the same sample.
        val s = (sin(2 * PI * hz * i / rate) * 12000).toInt().toShort()
        repeat(channels) { bb.putShort(s) }
    }
    f.writeBytes(bb.array())
    return f
}

/** A media library of WAVs named "Artist - Title" (seconds each), the permission granted, then MainActivity. */
fun launchWithLibrary(vararg songs: Pair<String, Double>, intent: Intent? = null): ActivityScenario<MainActivity> {
    // A nanoTime name gives each launch its own source folder.
    val src = File(app.cacheDir, "src-${System.nanoTime()}")
    songs.forEach { (name, sec) -> writeWav(File(src, "$name.wav"), sec) }
    // Files from earlier launches that this call did not name are deleted from the media library.
    Device.mediaLibrary(src).listFiles()?.filter { f -> songs.none { it.first == f.nameWithoutExtension } }?.forEach { it.delete() }
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
    return (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
        .also { launched += it }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Closes the activities a test launched, so their compositions don't run on into the next test. */
fun closeActivities() { launched.forEach { it.close() }; launched.clear() }

/** Preferences live in one DataStore for the whole JVM: each test starts from the defaults. */
fun resetPrefs() = kotlinx.coroutines.runBlocking { app.jalrimexDataStore.edit { it.clear() } }
