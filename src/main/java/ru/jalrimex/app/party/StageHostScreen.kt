/*
 * Runs the party stage: it builds a stage engine and an ExoPlayer, routes the engine's player
 * commands to the player and the player's end and error events back to the engine, then starts the
 * engine on the Wi-Fi address. A loop reports the player's position to the engine every 300 ms,
 * and the engine's state flow drives the UI. When local picking is allowed, a library view can
 * replace the stage; the chosen track is built into a song and loaded into the engine, and a
 * transport bar drives the player directly. Each effect releases what it acquired in its onDispose
 * block.
 */
package ru.jalrimex.app.party

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.party.proto.PartyConst
import ru.jalrimex.app.party.stage.AndroidVoiceSink
import ru.jalrimex.app.party.stage.StageEngineImpl
import ru.jalrimex.app.party.stage.StageKaraokeScreen
import ru.jalrimex.app.party.stage.StageScreen
import ru.jalrimex.app.ui.library.LibraryScreen

/**
 * Хост Сцены: поднимает StageEngine, исполняет команды плеера через ExoPlayer
 * и воспроизводит голоса через AndroidVoiceSink.
 */
@Composable
fun StageHostScreen(
    tracks: List<Track> = emptyList(),
    allowLocalPick: Boolean = false,
    autoLoadTrack: Track? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once, so allowLocalPick is read only on first composition; a later change does
    // not rebuild the engine.
    val engine = remember {
        StageEngineImpl(locallyControlled = allowLocalPick)
    }
    // Lives as long as the composition and is released in the second effect's onDispose; with
    // handleAudioFocus true, ExoPlayer requests and gives up audio focus itself.
    val player = remember {
        ExoPlayer.Builder(ctx)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .build()
    }

    // True shows the library picker in place of the stage; set by onPickSong, cleared by back or
    // after a song loads.
    var picking by remember { mutableStateOf(false) }

    // Экран не гаснет, пока открыта Сцена.
    DisposableEffect(Unit) {
        val win = (ctx as? Activity)?.window
        win?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // При локальном выборе треков держим foreground-сервис.
        if (allowLocalPick) StageForegroundService.start(ctx)
        onDispose {
            win?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (allowLocalPick) StageForegroundService.stop(ctx)
        }
    }

    // Активируем engine + плеер + Wi-Fi lock с низкой задержкой.
    DisposableEffect(Unit) {
        val releaseWifi = NetUtil.acquireLowLatencyWifi(ctx, "jalrimex:stage")
        engine.voiceSink = AndroidVoiceSink()
        engine.playerControl = object : ru.jalrimex.app.party.proto.StagePlayerControl {
            // The engine may call these from other threads; ExoPlayer must be used from the thread
            // it was built on, here the main thread, so each command is posted to the main looper.
            fun runOnMain(block: () -> Unit) {
                // Команды плеера выполняем на главном потоке.
                Handler(Looper.getMainLooper()).post(block)
            }
            override fun load(song: ru.jalrimex.app.party.proto.StageSong) {
                runOnMain {
                    // Replaces whatever item was loaded, then prepares and starts playback as soon
                    // as it is ready.
                    player.setMediaItem(MediaItem.fromUri(song.trackUrl))
                    player.prepare()
                    player.playWhenReady = true
                }
            }
            override fun play() = runOnMain { player.play() }
            override fun pause() = runOnMain { player.pause() }
            override fun seekTo(posMs: Long) = runOnMain { player.seekTo(posMs) }
        }
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only the ended state is forwarded; buffering and ready changes are ignored.
                if (state == Player.STATE_ENDED) engine.onPlaybackEnded()
            }
            override fun onPlayerError(error: PlaybackException) {
                engine.onPlaybackFailed(error.errorCodeName)
            }
        }
        player.addListener(listener)

        // В приглашении — wlan-IPv4, если он есть, иначе 0.0.0.0.
        val ip = NetUtil.wifiIpv4(ctx) ?: "0.0.0.0"
        // Started only after the sink, player control and listener are set, so commands from the
        // engine already reach a player.
        engine.start(advertisedHost = ip, port = PartyConst.DEFAULT_PORT)

        onDispose {
            // The engine stops before the player is released, so it issues no new commands to a
            // released player.
            engine.stop()
            engine.voiceSink?.release()
            player.removeListener(listener)
            player.release()
            releaseWifi()
        }
    }

    // Тикаем state-сторону реальной позицией плеера (300 мс).
    LaunchedEffect(Unit) {
        // Runs until the composable leaves composition; cancelling the effect interrupts delay and
        // ends the loop.
        while (true) {
            engine.onPlayerPosition(player.currentPosition, player.isPlaying)
            kotlinx.coroutines.delay(300)
        }
    }

    val state by engine.state.collectAsState()

    // Выводим joinUri в лог — `adb logcat -s JalrimexStage` покажет его, как только он появится.
    LaunchedEffect(state.joinUri) {
        if (state.joinUri.isNotEmpty()) android.util.Log.i("JalrimexStage", "joinUri=${state.joinUri}")
    }

    // Бейджи для выбора трека считаем в фоне и передаём готовым Map<Long, String>.
    var pickBadges by remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    // Restarts when tracks or picking change; when picking turns false the old badges are kept,
    // not cleared.
    LaunchedEffect(tracks, picking) {
        if (picking) {
            // Initialised before badgeFor is called on the IO dispatcher.
            ru.jalrimex.app.data.LyricsRepo.init(ctx)
            pickBadges = kotlinx.coroutines.withContext(Dispatchers.IO) {
                // Tracks whose badge is null get no entry; keys are track ids, so with a duplicate
                // id the later track's badge wins.
                buildMap { for (t in tracks) ru.jalrimex.app.data.LyricsRepo.badgeFor(t)?.let { put(t.id, it) } }
            }
        }
    }

    if (picking) {
        // Выбор локального трека из встроенной библиотеки.
        BackHandler { picking = false }
        LibraryScreen(
            tracks = tracks,
            badges = pickBadges,
            currentTrack = null,
            playing = false,
            onPlay = { t, _ ->
                // Собираем StageSong для engine из выбранного трека.
                scope.launch {
                    // picking is reset only after loadSongLocal returns, so the library stays
                    // visible while the song is being built.
                    engine.loadSongLocal(LocalSongLoader.build(ctx, t))
                    picking = false
                }
            },
            onPlayPause = {}, onChangeSort = {},
            onBack = {},
        )
        // Returning here skips the stage UI entirely while picking.
        return
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        StageScreen(
            state = state,
            onPickSong = if (allowLocalPick) { { picking = true } } else null,
            karaokeContent = {
                state.song?.let { song ->
                    val onSeek = if (allowLocalPick) remember(player) { { ms: Long -> player.seekTo(ms) } } else null
                    // onSeek is null unless local picking is allowed, so remote-controlled stages
                    // cannot seek from the lyrics.
                    StageKaraokeScreen(
                        song = song,
                        posMs = state.posMs,
                        playing = state.playing,
                        onSeekTo = onSeek,
                    )
                }
            },
        )
        // Транспорт поверх сцены.
        if (allowLocalPick && state.phase == ru.jalrimex.app.party.proto.StagePhase.PLAYING) {
            // With no song the duration is 0.
            val durationMs = state.song?.durationMs ?: 0L
            // Toggles on the player's own isPlaying rather than state.playing, which can lag by up
            // to one 300 ms tick.
            val onPlayPause = remember(player) { { if (player.isPlaying) player.pause() else player.play() } }
            val onSeek = remember(player) { { ms: Long -> player.seekTo(ms) } }
            StageTransport(
                posMs = state.posMs,
                durationMs = durationMs,
                playing = state.playing,
                onPlayPause = onPlayPause,
                onSeekTo = onSeek,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Null input gives null, and any decoding error, such as malformed Base64, also yields null
 * instead of throwing.
 */
fun decodeArt(b64: String?): ByteArray? = b64?.let { try { Base64.decode(it, Base64.DEFAULT) } catch (_: Throwable) { null } }
