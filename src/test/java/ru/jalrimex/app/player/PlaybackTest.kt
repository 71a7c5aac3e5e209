/*
 * Robolectric tests of the PlayerFacadeImpl singleton. Before each test, library writes two
 * 10-second WAVs, registers them through Device.mediaLibrary, and waits for the facade to have a
 * live controller. The tests cover transport commands, clamping of speed and pitch, actions queued
 * before a controller connects, and the sleep timer. The facade is shared by every test, so tests
 * put speed, vocal cancel and repeat back the way they found them.
 */
package ru.jalrimex.app.player

import androidx.media3.common.Player
import java.io.File
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ru.jalrimex.app.app
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.writeWav
import ru.jalrimex.stubs.Device

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val p = PlayerFacadeImpl
    private lateinit var queue: List<Track>

    /**
     * Polls up to 1500 times and calls Device.advance(20, 10, 5) between checks. If the condition
     * is never met, the assertion message prints the facade state.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(1500) { if (cond()) return; Device.advance(20, 10, 5) }
        assertTrue("condition not reached: ${p.state.value}", cond())
    }

    @Before fun library() {
        val src = File(app.cacheDir, "lib").apply { deleteRecursively() }
        writeWav(File(src, "One - First.wav"), 10.0)
        writeWav(File(src, "Two - Second.wav"), 10.0)
        Device.mediaLibrary(src)
        // MediaStoreStandIn numbers the files by name from 1.
        queue = listOf(Track(1, "First", "One", 10_000, "", 0), Track(2, "Second", "Two", 10_000, "", 0))
        // alive() is non-null once a controller is connected. Waiting for it keeps each test from
        // starting before the player can take commands.
        waitFor { p.alive() != null }
    }

    @Test fun transportDrivesThePlayer() {
        p.play(queue[0], queue)
        waitFor { p.state.value.isPlaying && p.state.value.track == queue[0] }
        waitFor { p.state.value.positionMs > 300 }
        p.pause(); waitFor { !p.state.value.isPlaying }
        p.toggle(); waitFor { p.state.value.isPlaying }
        // Also waits until seeking to the previous item is an available command, so the prev()
        // call that follows is not dropped.
        p.next(); waitFor { p.state.value.track == queue[1] && p.alive()!!.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) }
        p.prev(); waitFor { p.state.value.track == queue[0] }
        p.seekTo(7500); waitFor { p.state.value.positionMs >= 7500 }
        val shuffle = p.state.value.shuffle
        p.toggleShuffle(); waitFor { p.state.value.shuffle != shuffle }
        p.toggleShuffle(); waitFor { p.state.value.shuffle == shuffle }
        // Starting from OFF, each toggle moves OFF to ALL to ONE and back to OFF. The repeat flag
        // is true in both ALL and ONE.
        for (mode in listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF)) {
            p.toggleRepeat(); waitFor { p.state.value.repeatMode == mode && p.state.value.repeat == (mode != Player.REPEAT_MODE_OFF) }
        }
        p.setVocalCancel(true)
        // setVocalCancel also sets the shared VocalCancelState flag that the audio processor
        // reads.
        assertTrue(p.state.value.vocalCancel && VocalCancelState.enabled)
        p.setVocalCancel(false)
    }

    @Test fun speedAndPitchAreClampedAndHandedToThePlayer() {
        // Speed is clamped to 1.5 and pitch to -6 semitones. The pitch factor handed to the player
        // is 2^(semitones/12), so -6 gives 2^-0.5, about 0.7071.
        p.setSpeed(2f); p.setPitchSemitones(-9)
        waitFor { p.alive()?.playbackParameters?.speed == 1.5f }
        assertEquals(1.5f, p.state.value.speed)
        assertEquals(-6, p.state.value.pitchSemitones)
        assertEquals(2.0.pow(-0.5).toFloat(), p.alive()!!.playbackParameters.pitch, 1e-4f)
        p.setSpeed(0.1f); p.setPitchSemitones(0)
        waitFor { p.alive()?.playbackParameters?.speed == 0.5f }
        p.setSpeed(1f)
    }

    @Test fun actionsBeforeTheControllerConnectsWaitInTheQueue() {
        // Releasing the controller and idling the main looper leaves the facade disconnected, so
        // the play below has to wait in pendingActions.
        p.alive()!!.release()
        ShadowLooper.idleMainLooper()
        p.play(queue[1], queue)
        assertEquals(1, p.pendingActions.size)
        waitFor { p.state.value.track == queue[1] && p.state.value.isPlaying }
        assertEquals(0, p.pendingActions.size)
    }

    /**
     * Two toggles reach REPEAT_MODE_ONE, so the 10-second track keeps looping through the 15 idle
     * minutes. Pausing playback is therefore the timer's doing. After 14 minutes, 1 minute is
     * left; 61 seconds more fire the timer, which pauses and disarms. The last toggle puts repeat
     * back to OFF.
     */
    @Test fun sleepTimerPausesPlayback() {
        p.play(queue[0], queue)
        p.toggleRepeat(); p.toggleRepeat()
        waitFor { p.state.value.isPlaying && p.state.value.repeatMode == Player.REPEAT_MODE_ONE }
        SleepTimer.arm(15)
        ShadowLooper.idleMainLooper(14, java.util.concurrent.TimeUnit.MINUTES)
        assertTrue(p.state.value.isPlaying)
        assertEquals(1, SleepTimer.minutesLeft.value)
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        waitFor { !p.state.value.isPlaying }
        assertEquals(0, SleepTimer.armed.value)
        p.toggleRepeat()
    }
}
