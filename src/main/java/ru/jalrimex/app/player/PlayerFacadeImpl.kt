/*
 * Connects to PlaybackService through an asynchronously built Media3 MediaController, turns
 * playback commands into controller calls and publishes a PlayerState StateFlow. init stores the
 * application context and starts connecting. Commands issued while no connected controller exists
 * are queued in pendingActions and replayed in order once buildAsync completes. Player listener
 * callbacks and the speed, pitch and vocal-cancel setters rebuild the whole state in syncState,
 * while a coroutine ticker refreshes only positionMs every 250 ms during playback. Tracks are sent
 * as MediaItems carrying duration, path and album id in metadata extras, and are recovered from
 * queueById or from those extras.
 */
package ru.jalrimex.app.player

import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import java.util.concurrent.Executor

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalrimex.app.data.Track

/**
 * Process-wide player facade. Owns the single [MediaController] (built asynchronously)
 * and exposes a flat imperative API.
 *
 * All public methods run on the main thread (checked, otherwise posted).
 * The controller is nulled in onDisconnected() on main; the next call re-connects.
 */
object PlayerFacadeImpl : PlayerFacade {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posts onto the main looper, so the buildAsync completion runs on the same thread as the
     * public methods; the mutable fields below have no other synchronization.
     */
    private val mainExecutor = Executor { runnable -> mainHandler.post(runnable) }
    /**
     * SupervisorJob keeps a failed ticker coroutine from cancelling the scope, so later
     * startTicker calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null until init; connect returns early while it is null, so commands made before init only
     * pile up in pendingActions.
     */
    private var appContext: Context? = null
    private var controller: MediaController? = null
    /**
     * Stops a second buildAsync while one is in flight; the future listener clears it on success
     * and on failure.
     */
    private var connecting = false

    // Tracks of the last queue passed to play(), keyed by media id.
    internal var queueById: Map<String, Track> = emptyMap()

    // ──── pending actions before connect ────
    internal val pendingActions = ArrayDeque<() -> Unit>()

    // ──── playback mode desired values ────
    internal var desiredSpeed = 1f
    /**
     * Speed and pitch are kept here and published by syncState, rather than read back from the
     * controller's playbackParameters.
     */
    internal var desiredPitchSemi = 0

    private val _state = MutableStateFlow(PlayerState())
    override val state: StateFlow<PlayerState> = _state.asStateFlow()

    // ──── init / connect ────
    fun init(context: Context) {
        // Keeping the application context means this process-wide object does not hold on to the
        // caller's Activity.
        appContext = context.applicationContext
        connect()
    }

    private fun connect() {
        val ctx = appContext ?: return
        // A live or pending controller makes repeated connect calls no-ops.
        if (controller != null || connecting) return
        connecting = true
        val token = SessionToken(
            ctx,
            ComponentName(ctx, PlaybackService::class.java),
        )
        // The token targets PlaybackService in this app, so the controller talks to that service's
        // session.
        val future = MediaController.Builder(ctx, token).setListener(object : MediaController.Listener {
            override fun onDisconnected(controller: MediaController) {
                // Guard: if onDisconnected lands off-main, marshal to main.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    this@PlayerFacadeImpl.controller = null
                    tickerJob?.cancel()
                } else {
                    mainHandler.post {
                        this@PlayerFacadeImpl.controller = null
                        tickerJob?.cancel()
                    }
                }
            }
        }).buildAsync()
        future.addListener({
            connecting = false
            // runCatching turns a failed connection into null; pending actions then stay queued
            // and the next alive() call starts a fresh attempt, since connecting is already false.
            runCatching { future.get() }.getOrNull()?.let { ctrl ->
                controller = ctrl
                ctrl.addListener(playerListener)
                syncState()
                startTicker()
                // Drain pending
                val drained = pendingActions.toList()
                pendingActions.clear()
                drained.forEach { it() }
            }
        }, mainExecutor)
    }

    private val playerListener = object : Player.Listener {
        // startTicker cancels the old job and relaunches only while playing, so a pause stops the
        // position updates.
        override fun onIsPlayingChanged(isPlaying: Boolean) { syncState(); startTicker() }
        override fun onRepeatModeChanged(repeatMode: Int) = syncState()
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = syncState()
        override fun onPlaybackStateChanged(playbackState: Int) = syncState()
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = syncState()
    }

        /** Returns the connected controller, or starts re-connecting and returns null. */
        internal fun alive(): MediaController? {
            val c = controller
            // A controller that exists but is no longer connected is discarded here and a
            // reconnect begins, so the caller's action is queued instead.
            if (c != null && c.isConnected) return c
            controller = null
            connect()
            return null
        }

        // ──── API ────
        override fun play(track: Track, queue: List<Track>) {
            // Off-main calls re-enter play on the main thread with the same arguments.
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { play(track, queue) }; return }
            val c = alive()
            if (c == null) {
                pendingActions.addLast { play(track, queue) }
                return
            }
            // An empty queue plays just the given track.
            val q = queue.ifEmpty { listOf(track) }
            queueById = q.associateBy { it.id.toString() }
            // With queue [A, B, C] and track B the start index is 1; if the track is missing, -1
            // is raised to 0 and A plays first.
            val startIndex = q.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            val items = q.map { it.toMediaItem() }
            // Every play replaces the whole playlist and starts the chosen item at position 0.
            c.setMediaItems(items, startIndex, 0L)
            c.prepare()
            c.play()
        }

        override fun toggle() {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { toggle() }; return }
            val c = alive()
            if (c == null) { pendingActions.addLast { toggle() }; return }
            if (c.isPlaying) c.pause() else c.play()
        }

        override fun pause() {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { pause() }; return }
            val c = alive()
            if (c == null) { pendingActions.addLast { pause() }; return }
            c.pause()
        }

        override fun seekTo(ms: Long) {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { seekTo(ms) }; return }
            val c = alive()
            if (c == null) { pendingActions.addLast { seekTo(ms) }; return }
            c.seekTo(ms)
        }

        override fun next() {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { next() }; return }
            val c = alive()
            if (c == null) { pendingActions.addLast { next() }; return }
            c.seekToNextMediaItem()
        }

        override fun prev() {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { prev() }; return }
            val c = alive()
            if (c == null) { pendingActions.addLast { prev() }; return }
            c.seekToPreviousMediaItem()
        }

        override fun setSpeed(speed: Float) {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { setSpeed(speed) }; return }
            // Clamped, for example 2.0 becomes 1.5 and 0.25 becomes 0.5.
            desiredSpeed = speed.coerceIn(0.5f, 1.5f)
            applyPlaybackParams()
        }

        override fun setPitchSemitones(semitones: Int) {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { setPitchSemitones(semitones) }; return }
            desiredPitchSemi = semitones.coerceIn(-6, 6)
            applyPlaybackParams()
        }

        /** Apply speed + pitch as one PlaybackParameters (fused tempo+key). */
        internal fun applyPlaybackParams() {
            val c = alive()
            if (c == null) { pendingActions.addLast { applyPlaybackParams() }; return }
            // Semitones map to a frequency ratio: +12 gives 2.0, +3 about 1.189, -6 about 0.707, 0
            // gives 1.0.
            val pitch = 2.0.pow(desiredPitchSemi / 12.0).toFloat()
            // Speed and pitch go into one PlaybackParameters, so setting either one reapplies the
            // other's stored value.
            c.playbackParameters = PlaybackParameters(desiredSpeed, pitch)
            syncState()
        }

        override fun setVocalCancel(on: Boolean) {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { setVocalCancel(on) }; return }
            // The flag lives outside the controller, so this setter needs no connection and never
            // queues.
            VocalCancelState.enabled = on
            syncState()
        }

        override fun toggleRepeat() {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { toggleRepeat() }; return }
            val c = alive()
            if (c == null) { pendingActions.addLast { toggleRepeat() }; return }
            // Cycles OFF to ALL to ONE and back to OFF; any other value also returns to OFF.
            c.repeatMode = when (c.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }

        override fun toggleShuffle() {
            if (Looper.myLooper() != Looper.getMainLooper()) { mainHandler.post { toggleShuffle() }; return }
            val c = alive()
            if (c == null) { pendingActions.addLast { toggleShuffle() }; return }
            // State refresh comes through onRepeatModeChanged and onShuffleModeEnabledChanged in
            // the listener, not from these toggles.
            c.shuffleModeEnabled = !c.shuffleModeEnabled
        }

        // ──── ticker (runs only while playing) ────
        private var tickerJob: Job? = null

        private fun startTicker() {
            tickerJob?.cancel()
            // Uses the field directly, so no reconnect is started just to decide whether to tick.
            val c = controller ?: return
            if (!c.isPlaying) return
            tickerJob = scope.launch {
                while (true) {
                    delay(250L)
                    // alive() may start a reconnect; the loop ends on a missing controller or on
                    // pause and is restarted by onIsPlayingChanged.
                    val live = alive() ?: break
                    if (!live.isPlaying) break
                    // Only positionMs changes between syncs.
                    _state.value = _state.value.copy(
                        positionMs = live.currentPosition.coerceAtLeast(0),
                    )
                }
            }
        }

        internal fun syncState() {
            // Without a controller only the vocal-cancel flag, which needs no connection, is published.
            val c = controller ?: run { _state.value = _state.value.copy(vocalCancel = VocalCancelState.enabled); return }
            val item = c.currentMediaItem
            // Items not in the last play queue are rebuilt from their mediaId and extras; a
            // non-numeric mediaId leaves track null.
            val track = item?.let { queueById[it.mediaId] ?: it.toTrack() }
            _state.value = PlayerState(
                track = track,
                positionMs = c.currentPosition.coerceAtLeast(0),
                durationMs = if (c.duration != C.TIME_UNSET) c.duration.coerceAtLeast(0) else 0L,
                isPlaying = c.isPlaying,
                repeatMode = c.repeatMode,
                repeat = c.repeatMode != Player.REPEAT_MODE_OFF,
                shuffle = c.shuffleModeEnabled,
                speed = desiredSpeed,
                pitchSemitones = desiredPitchSemi,
                vocalCancel = VocalCancelState.enabled,
            )
        }

        private fun onMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
        }

        // ──── mapping ────
        internal fun Track.toMediaItem(): MediaItem {
            // The track id is used as the MediaStore audio row id and albumId as the album art
            // row, both as content URIs.
            val audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
            val artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
            // These extras carry fields MediaMetadata has no slot for, so toTrack can rebuild a
            // full Track later.
            val extras = Bundle().apply {
                putLong(EXTRA_DURATION_MS, durationMs)
                putString(EXTRA_PATH, path)
                putLong(EXTRA_ALBUM_ID, albumId)
            }
            return MediaItem.Builder()
                .setMediaId(id.toString())
                .setUri(audioUri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist(artist)
                        .setArtworkUri(artUri)
                        .setExtras(extras)
                        .build(),
                )
                .build()
        }

        private fun MediaItem.toTrack(): Track? {
            val idLong = mediaId.toLongOrNull() ?: return null
            val meta = mediaMetadata
            val extras = meta.extras
            return Track(
                id = idLong,
                title = meta.title?.toString().orEmpty(),
                artist = meta.artist?.toString().orEmpty(),
                durationMs = extras?.getLong(EXTRA_DURATION_MS) ?: 0L,
                path = extras?.getString(EXTRA_PATH).orEmpty(),
                albumId = extras?.getLong(EXTRA_ALBUM_ID) ?: 0L,
            )
        }

    /**
     * Keys shared by toMediaItem and toTrack; changing one side breaks reading values written by
     * the other.
     */
    private const val EXTRA_DURATION_MS = "jalrimex.durationMs"
    private const val EXTRA_PATH = "jalrimex.path"
    private const val EXTRA_ALBUM_ID = "jalrimex.albumId"
}
