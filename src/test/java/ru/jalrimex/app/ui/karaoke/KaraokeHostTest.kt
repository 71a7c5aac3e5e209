/*
 * Drives the app's lyrics and karaoke screens under Robolectric through Compose semantics. Each
 * test launches MainActivity with a chosen library, starts a track from its row and opens its
 * lyrics, then checks both the screen and what PlayerFacadeImpl, LyricsRepo, SoloKaraoke and
 * PersonalStore hold. Lyric and cover files go into folders made fresh for each test, which
 * StandInServer serves; setUp points the app at that server before any activity starts. Time moves
 * only through settle, which advances the Compose clock and Device together, and waitFor polls a
 * condition between such steps. tearDown closes scenario, so each test must have called open,
 * which sets it, before it ends.
 */
package ru.jalrimex.app.ui.karaoke

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import ru.jalrimex.app.MainActivity
import ru.jalrimex.app.app
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.PersonalStore
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.data.lyricsKey
import ru.jalrimex.app.launchWithLibrary
import ru.jalrimex.app.player.PlayerFacadeImpl
import ru.jalrimex.app.resetPrefs
import ru.jalrimex.app.solo.SoloKaraoke
import ru.jalrimex.app.ui.theme.JalrimexColors
import ru.jalrimex.stubs.Device
import ru.jalrimex.stubs.StandInServer

/** The phone's decoder stand-in: the picture embedded in a file, by the file's uri (Robolectric has none). */
@Implements(MediaMetadataRetriever::class)
class ArtRetriever : ShadowMediaMetadataRetriever() {
    /**
     * The last uri given to setDataSource, as text; getEmbeddedPicture looks it up in pictures.
     */
    private var uri = ""
    /**
     * Keeps the shadow's own handling through super, then remembers the uri, so a picture is found
     * per file and not per retriever.
     */
    @Implementation override fun setDataSource(context: Context, uri: Uri) { super.setDataSource(context, uri); this.uri = uri.toString() }
    /**
     * Gives null for any uri no test put into pictures, as MediaMetadataRetriever does for a file
     * without an embedded picture.
     */
    @Implementation protected fun getEmbeddedPicture(): ByteArray? = pictures[uri]
    /**
     * Shared by all retrievers and all tests in the JVM; nothing shown removes entries, so a uri
     * set by one test stays for later ones.
     */
    companion object { val pictures = HashMap<String, ByteArray>() }
}

/** The jobs of the lyrics screens, from the library row as a user goes, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = [ArtRetriever::class])
class KaraokeHostTest {
    /**
     * An empty rule: launchWithLibrary starts the activity, and the rule then finds its
     * compositions.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * PlayerFacadeImpl is referenced as a single object, so its state carries from test to test;
     * tearDown pauses it.
     */
    private val p = PlayerFacadeImpl
    private lateinit var lyrics: File
    private lateinit var covers: File
    private lateinit var server: StandInServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        resetPrefs()
        // nanoTime gives each test its own folder, so lyrics and covers from earlier tests don't
        // reach this test's server.
        val d = File(app.cacheDir, "k${System.nanoTime()}")
        lyrics = File(d, "lyrics").apply { mkdirs() }
        covers = File(d, "covers").apply { mkdirs() }
        // The server is started and pointed to here, before open launches the activity, so the
        // app's first requests already go to it.
        server = StandInServer(lyrics, covers).apply { start(); pointApp() }
        Device.wifiLoopback(app)
    }

    // The activity is closed, so its compositions don't run on into the next test (and keep it from idling).
    @After fun tearDown() { scenario.close(); SoloKaraoke.cancel(); SoloKaraoke.dismissResult(); p.pause(); server.stop() }

    /**
     * One step of time: the Compose clock and Device both move by ms, then pending UI work is
     * drained; the default step is 300 ms.
     */
    private fun settle(ms: Long = 300) { compose.mainClock.advanceTimeBy(ms); Device.advance(ms, 10, 5); compose.waitForIdle() }
    /**
     * True if any node's text holds t (or equals it when exact) or its content description equals
     * t; fetchSemanticsNodes counts matches without failing on none.
     */
    private fun shown(t: String, exact: Boolean = false) =
        compose.onAllNodes(hasText(t, substring = !exact) or hasContentDescription(t)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls up to 150 times with 100 ms settles, about 15 s of test time, and returns at the first
     * true; the check after the loop fails with the player and SoloKaraoke states in its message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) { repeat(150) { if (cond()) return; settle(100) }
        assertTrue("$what: ${p.state.value} ${SoloKaraoke.state.value}", cond()) }
    /**
     * Clicks the i-th node whose text or description equals t, in onAllNodes order; tap("+", 2)
     * takes the third plus button.
     */
    private fun tap(t: String, i: Int = 0) { compose.onAllNodes(hasText(t) or hasContentDescription(t))[i].performClick(); settle() }
    /**
     * Runs on the main thread through the dispatcher, so the back handlers the app registered run
     * as they would for a system back.
     */
    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle() }

    /** The library of [songs] ("Artist - Title" to seconds); plays [title] from its row, then its "Текст". */
    private fun open(title: String, vararg songs: Pair<String, Double>): Track {
        // The scenario that tearDown later closes.
        scenario = launchWithLibrary(*songs)
        // Exact match, so the title inside a longer text doesn't count as the row.
        waitFor("row $title") { shown(title, exact = true) }
        tap(title)
        waitFor("playing $title") { p.state.value.track?.title == title }
        // Several rows have a "Текст" button; the one whose vertical bounds contain the title's
        // centre is on the played row. For example, a title centred at y = 300 picks the button
        // that spans 280..320.
        val y = compose.onAllNodes(hasText(title)).fetchSemanticsNodes().first().boundsInRoot.center.y
        val rows = compose.onAllNodes(hasContentDescription("Текст"))
        rows[rows.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }].performClick()
        settle()
        // The track as the player holds it; tests use it as the key into LyricsRepo and
        // PersonalStore.
        return p.state.value.track!!
    }

    /** The current line's text and how many of its characters are filled (karaokeColored spans). */
    private fun filled(): Pair<String, Int>? = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.firstOrNull { it.spanStyles.isNotEmpty() }
        ?.let { s -> s.text to (s.spanStyles.filter { it.item.color != JalrimexColors().textMid }.maxOfOrNull { it.end } ?: 0) }

    /** Asks the stand-in to align the song as the app would, so its lyrics come with word timings. */
    private fun align(artist: String, title: String, sec: Int) {
        // Plain HTTP to the server from outside the app; a POST sends a 16-byte body, and the
        // answer is read as text.
        fun call(path: String, post: Boolean = false) = (URL(server.baseUrl + path).openConnection() as HttpURLConnection).run {
            if (post) { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(ByteArray(16)) } }
            inputStream.bufferedReader().readText()
        }
        // Pulls the digits of job_id out of the JSON answer; the !! fails the test when the answer
        // has no numeric job_id.
        val job = Regex("\"job_id\":\"(\\d+)\"").find(call("/align?artist=$artist&title=$title&duration=$sec", true))!!.groupValues[1]
        // The status is asked for twice before the test opens the track; the timed test then
        // expects word-timed lyrics.
        repeat(2) { call("/align/status?job=$job") }
    }

    @Test fun timedSongFillsTheCurrentLineTakesTheOffsetAndSeeksOnTap() {
        // Lines start at 1, 8 and 16 s; the file name matches the "Artist - Title" pair given to
        // open.
        File(lyrics, "Tim - Timed.lrc").writeText("[00:01.00]Раз два три\n[00:08.00]Четыре пять\n[00:16.00]Семь восемь девять\n")
        // 24 s is the same duration the library gives the track.
        align("Tim", "Timed", 24)
        val track = open("Timed", "Tim - Timed" to 24.0)
        waitFor("word-timed karaoke") { shown("по звукам") && shown("Семь восемь девять") }
        // Lines every 8 s, three words per line: at 5.0 s the second word is 7/8 sung, 7 of 11 characters.
        p.pause(); p.seekTo(5000)
        // The player is paused first, so the fill holds at 7 while waitFor polls.
        waitFor("fill at 5 s") { filled() == ("Раз два три" to 7) }
        p.toggle()
        // Passes once the same line has more than 7 characters filled, or once a later line has
        // become current.
        waitFor("fill grows as it plays") { filled().let { it != null && (it.first != "Раз два три" || it.second > 7) } }
        // The third "+" in the track menu; the next two checks show that it moves the lyrics 200
        // ms later.
        tap("Меню трека"); tap("+", 2)
        assertTrue(shown("текст позже +0.2 с"))
        // Offsets are kept per track.lyricsKey, in milliseconds.
        assertEquals(200L, LyricsRepo.offsets.value[track.lyricsKey])
        // Closes the menu before the tap on the line.
        back()
        // A tap on a line seeks to its time on the text's timeline: the line's 16.0 s plus the offset.
        p.pause(); tap("Семь восемь девять")
        // 16 000 + 200 = 16 200 ms, with 150 ms of slack for the clock steps between the seek and
        // the check.
        waitFor("seek to the line") { abs(p.state.value.positionMs - 16_200) < 150 }
        waitFor("line filled from its start") { filled()?.first == "Семь восемь девять" }
    }

    @Test fun textSongShowsTheTextScreenModesCycleAndThePlainPlayerHidesTheText() {
        // The test expects the app to show these lines after "Перевести".
        File(lyrics, "Tex - Texty.txt").writeText("Первая строка\nВторая строка\n")
        File(lyrics, "Tex - Texty.tr.txt").writeText("First line\nSecond line\n")
        open("Texty", "Tex - Texty" to 20.0)
        waitFor("text screen") { shown("Подсветка примерная") && shown("Вторая строка") }
        tap("Перевести")
        waitFor("translation") { shown("First line") && shown("Оригинал + перевод") }
        // Tapping the mode label cycles three modes: both, then translation only, then original
        // only, then both again. Each check looks at the new label and at which text is present.
        tap("Оригинал + перевод")
        assertTrue(shown("Перевод", exact = true) && shown("First line") && !shown("Первая строка"))
        tap("Перевод")
        assertTrue(shown("Оригинал", exact = true) && shown("Первая строка") && !shown("First line"))
        tap("Оригинал")
        assertTrue(shown("Оригинал + перевод") && shown("Первая строка") && shown("First line"))
        tap("Скрыть текст")
        // With the text hidden, the player shows "title — artist", and "Показать текст" brings the
        // text back.
        waitFor("plain player") { shown("Показать текст") && !shown("Первая строка") && shown("Texty — Tex") }
        tap("Показать текст")
        waitFor("text back") { shown("Первая строка") }
    }

    @Test fun singingScoresTheTakeSavesTheRecordAndATrackChangeCancelsIt() {
        File(lyrics, "Sin - Singer.lrc").writeText("[00:01.00]Поём сейчас\n[00:06.00]Поём дальше\n")
        File(lyrics, "Sin - Zweite.txt").writeText("Вторая песня\n")
        // 4800 samples at 48 kHz are 0.1 s of a 440 Hz sine, with an amplitude of 12000 out of
        // 32767.
        Device.microphone(ShortArray(4800) { (sin(2 * PI * 440 * it / 48000) * 12000).toInt().toShort() })
        // Granted before the take starts, so the app's record-permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The track is needed for noteScore below; its last argument is a day number, milliseconds
        // since 1970 divided by 86 400 000, minus one for yesterday.
        val track = open("Singer", "Sin - Singer" to 30.0, "Sin - Zweite" to 10.0)
        // Sung yesterday with 1 point: today makes a streak of at least two days.
        PersonalStore.noteScore(track, 1, "WORDS", 0L, System.currentTimeMillis() / 86_400_000L - 1)
        waitFor("lyrics") { shown("Поём сейчас") }
        tap("Петь")
        waitFor("singing") { shown("Поёшь · стоп") && SoloKaraoke.isSinging() }
        tap("Пауза")
        // Pausing the player pauses the take too, and the exact "Пауза" label is still shown.
        waitFor("take paused with the player") { (SoloKaraoke.state.value as? SoloKaraoke.SoloState.Singing)?.paused == true && shown("Пауза", true) }
        tap("Играть")
        waitFor("take resumed") { (SoloKaraoke.state.value as? SoloKaraoke.SoloState.Singing)?.paused == false }
        // Lets 1.5 s of the take run before it is stopped.
        settle(1500)
        tap("Поёшь · стоп")
        // The cast fails the test unless stopping already gave a Result by the end of tap's
        // settle.
        val res = SoloKaraoke.state.value as SoloKaraoke.SoloState.Result
        val streak = PersonalStore.data.value.streak
        // Yesterday's entry plus today's take make at least two days.
        assertTrue(streak >= 2)
        // The overlay's text depends on whether the score beat yesterday's 1: a score of 3 shows
        // "Новый рекорд! Было 1", and a score of 0 or 1 shows "Твой рекорд: 1".
        waitFor("result overlay") {
            shown("${res.score}", true) && shown(res.title, true) && shown("серия $streak дн.") &&
                shown(if (res.score > 1) "Новый рекорд! Было 1" else "Твой рекорд: 1")
        }
        // best is the higher of the earlier 1 and this score; plays counts yesterday's entry and
        // this take, so 2.
        with(PersonalStore.recordFor(track)!!) { assertEquals(maxOf(1, res.score), best); assertEquals(2, plays) }
        tap("Спеть ещё раз")
        waitFor("singing again") { SoloKaraoke.isSinging() }
        // Skipping to "Sin - Zweite" during the second take must cancel it rather than score it.
        tap("Следующий")
        waitFor("take cancelled") { SoloKaraoke.state.value == SoloKaraoke.SoloState.Off && shown("Петь", true) }
        assertEquals("Запись отменена — трек сменился", ShadowToast.getTextOfLatestToast())
    }

    @Test fun trackMenuSetsTheSoundEditsImportsExportsAlignsAndResets() {
        // Installed before launch, so any work the menu enqueues runs on the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        File(lyrics, "Men - Menu.lrc").writeText("[00:01.00]Строка из файла\n")
        // Kept outside the lyrics folder, so the server never offers this file; it reaches the app
        // only through the picker result below.
        val lrc = File(lyrics.parentFile, "import.lrc").apply { writeText("[00:00.50]Импорт строка\n") }
        val track = open("Menu", "Men - Menu" to 20.0)
        waitFor("lyrics") { shown("Строка из файла") }
        // One tap on the first "+" and one on the second: the check below expects a speed of about
        // 1.1 and a pitch of +1 semitone, so the first is tempo and the second is key.
        tap("Меню трека"); tap("+"); tap("+", 1); tap("Приглушить вокал")
        // A range for speed, since a float stepped to 1.1 may not equal it exactly.
        waitFor("tempo, key, vocal cancel") { with(p.state.value) { speed in 1.09f..1.11f && pitchSemitones == 1 && vocalCancel } }
        // Two "сброс" taps reset tempo and key; the vocal button now carries its checked label.
        tap("сброс"); tap("сброс"); tap("Вокал приглушён ✓")
        waitFor("sound reset") { with(p.state.value) { speed == 1f && pitchSemitones == 0 && !vocalCancel } }
        tap("Авто")
        assertTrue(shown("Русский"))
        // With "Авто" chosen, these Cyrillic lyrics give "ru" as the language used for aligning.
        assertEquals("ru", LyricsRepo.alignLang(track))
        tap("Поделиться .lrc")
        // Drains every activity started so far; a share chooser wraps the real intent in
        // EXTRA_INTENT, so that inner intent is checked when present. The sequence is lazy, and
        // any() stops at the first match.
        val sent = generateSequence { shadowOf(app).nextStartedActivity }.map { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it }
        assertTrue(sent.any { it.getStringExtra(Intent.EXTRA_TEXT)?.contains("[00:01.00]Строка из файла") == true })
        tap("Меню трека"); tap("Вставить свой текст")
        // Replaces the field's whole text with one timed line.
        compose.onNode(hasSetTextAction()).performTextReplacement("[00:00.50]Моя строка")
        tap("Сохранить")
        waitFor("own text") { shown("Моя строка") && !shown("Строка из файла") }
        tap("Меню трека"); tap("Импорт .lrc из файла")
        // Answers the picker the app started for a result with the import file's uri, as a user's
        // pick would.
        scenario.onActivity { a ->
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(lrc)))
        }
        waitFor("imported") { shown("Импорт строка") && !shown("Моя строка") }
        tap("Меню трека"); tap("Переделать караоке")
        // Either progress text may be on screen, depending on how far the job has got.
        waitFor("aligning") { shown("Отправляем трек") || shown("Собираем караоке") }
        tap("Меню трека"); tap("Отменить")
        // Cancelling leaves the imported text in place.
        waitFor("align cancelled") { shown("Импорт строка") }
        // The reset asks twice: the first tap arms it and the second confirms it.
        tap("Меню трека"); tap("Сбросить текст трека"); tap("Точно сбросить? Нажмите ещё раз")
        // After the reset, the text comes from the server's file again.
        waitFor("reset to the server's text") { shown("Строка из файла") && !shown("Импорт строка") }
    }

    @Test fun coverIsTheEmbeddedPictureElseTheStandInsArtElseTheNote() {
        // An 8×8 PNG filled with one colour; PNG is lossless, so the quality of 100 has no effect.
        fun png(c: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        listOf("Alpha", "Beta", "Gamma").forEach { File(lyrics, "Cov - $it.txt").writeText("Строка $it\n") }
        File(covers, "Cov - Alpha.png").writeBytes(png(Color.RED))
        File(covers, "Cov - Beta.png").writeBytes(png(Color.RED))
        // Covers read in earlier tests (their files had the same ids) are forgotten.
        val cache = Class.forName("ru.jalrimex.app.ui.karaoke.CoverArtViewKt").getDeclaredField("embeddedCoverCache").apply { isAccessible = true }.get(null)
        (cache.javaClass.getDeclaredField("map").apply { isAccessible = true }.get(cache) as MutableMap<*, *>).clear()
        // MediaStoreStandIn numbers the files by name from 1: Alpha is 1.
        ArtRetriever.pictures["content://media/external/audio/media/1"] = png(Color.GREEN)
        // Opened only after the cover cache was cleared and Alpha's picture was registered, so the
        // first load reads them.
        open("Alpha", "Cov - Alpha" to 10.0, "Cov - Beta" to 10.0, "Cov - Gamma" to 10.0)
        waitFor("lyrics") { shown("Строка Alpha") }
        // Paused, so no song ends on its own while the pictures load.
        p.pause()
        tap("Скрыть текст")
        /** The screen's pixel [dy] dp above the "title — artist" line under the cover, in its middle. */
        fun pixel(title: String, dy: Int): Int {
            // The top of the caption's bounds, in window pixels.
            val top = compose.onAllNodes(hasText("$title — Cov")).fetchSemanticsNodes().first().boundsInWindow.top
            var c = 0
            scenario.onActivity { a ->
                val v = a.window.decorView
                // Draws the whole window into a bitmap; NATIVE graphics mode makes this drawing
                // real, so pixel colours can be checked.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                // dy is converted from dp to pixels by density; at density 2, for example, dy = 60
                // samples 120 px above the caption, inside the cover.
                c = bmp.getPixel(v.width / 2, (top - dy * a.resources.displayMetrics.density).toInt())
            }
            return c
        }
        // Alpha has both: the embedded picture wins. Beta has the stand-in's art only. Gamma has neither.
        waitFor("embedded picture") { shown("Alpha — Cov") && pixel("Alpha", 60) == Color.GREEN }
        tap("Следующий")
        waitFor("stand-in's art") { shown("Beta — Cov") && pixel("Beta", 60) == Color.RED }
        tap("Следующий")
        // Not red, so Beta's art has not carried over to Gamma.
        waitFor("note icon") { shown("Gamma — Cov") && pixel("Gamma", 60) != Color.RED }
        val box = pixel("Gamma", 60)
        // Scans 116..164 dp above the caption for a pixel unlike the one at 60 dp; a plain box
        // without a drawn note would give none.
        assertTrue("the note differs from its box", (116..164).any { pixel("Gamma", it) != box })
    }
}
