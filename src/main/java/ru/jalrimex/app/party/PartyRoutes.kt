package ru.jalrimex.app.party

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.party.mic.JoinScreen
import ru.jalrimex.app.party.mic.MicForegroundService
import ru.jalrimex.app.party.mic.MicScreen
import ru.jalrimex.app.party.mic.PartyClient
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.party.proto.MicPhase
import ru.jalrimex.app.ui.library.LibraryScreen

/**
 * Экран подключения гостя. Просит RECORD_AUDIO в момент
 * реального «Подключиться» (а не при открытии экрана).
 */
@Composable
fun PartyJoinRoute(
    onBack: () -> Unit,
    onJoined: () -> Unit,
    autoJoin: JoinInfo? = null,
) {
    val context = LocalContext.current
    PartyClient.init(context)
    val singer by PartyClient.singerName.collectAsState("Певец")

    // Подключение, ждущее выдачи RECORD_AUDIO.
    var pending by remember { mutableStateOf<Pair<JoinInfo, String>?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val p = pending ?: return@rememberLauncherForActivityResult
        // Cleared before acting so that a repeated callback cannot join twice.
        pending = null
        val (jinfo, name) = p
        if (granted) {
            PartyClient.join(jinfo, name)
            MicForegroundService.start(context)
            onJoined()
        } else {
            Toast.makeText(
                context,
                "Без доступа к микрофону петь не получится",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // Same order as the permission callback: join, start the foreground service, then navigate.
    val onJoin: (JoinInfo, String) -> Unit = { jinfo, name ->
        val hasMic = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasMic) {
            PartyClient.join(jinfo, name)
            MicForegroundService.start(context)
            onJoined()
        } else {
            pending = jinfo to name
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    JoinScreen(
        defaultSingerName = singer,
        onJoin = onJoin,
        onBack = onBack,
        presetInfo = autoJoin,
    )
}

/**
 * Активный сценарий: экран микрофона и режим выбора песни. Пока выбираем песню,
 * показываем ту же фонотеку, но тап по трек-строке загружает её хосту
 * (вместо локального воспроизведения). Выйти из выбора — кнопкой назад
 * (BackHandler). При выходе из экрана отключаемся от комнаты и гасим сервис.
 */
@Composable
fun PartyMicRoute(
    tracks: List<Track>,
    onLeave: () -> Unit,
) {
    val context = LocalContext.current
    PartyClient.init(context)
    val uiState by PartyClient.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Локальный флаг режима выбора: экран при этом целиком заменяется фонотекой.
    var picking by remember { mutableStateOf(false) }
    // Бейджи читаем асинхронно, только пока реально выбираем песню;
    // до этого LibraryScreen рисует список без бейджей.
    var badges by remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    // Keyed on both values. Leaving picking or a new track list cancels an unfinished scan, and
    // the old badges remain until a new map is ready.
    LaunchedEffect(tracks, picking) {
        if (!picking) return@LaunchedEffect
        LyricsRepo.init(context)
        badges = withContext(Dispatchers.IO) {
            buildMap {
                for (track in tracks) {
                    LyricsRepo.badgeFor(track)?.let { put(track.id, it) }
                }
            }
        }
    }

    // Declared above the early return, so it stays composed while picking. Switching to the
    // library does not disconnect; only leaving this route does.
    DisposableEffect(Unit) {
        onDispose {
            PartyClient.leave()
            MicForegroundService.stop(context)
        }
    }

    if (picking) {
        BackHandler { picking = false }
        // Выбор из фонотеки: песня загружается на хосте. После успешной
        // загрузки возвращаемся на пульт.
        val onTrack: (Track, List<Track>) -> Unit = { track, _ ->
            scope.launch {
                val ok = PartyClient.loadSong(track)
                // On failure picking stays open so another track can be chosen.
                if (ok) picking = false
            }
        }
        LibraryScreen(
            tracks,
            badges,
            null,
            false,
            onPlay = onTrack,
            onOpenSettings = {},
            onPlayPause = {},
            onReloadLibrary = {},
            onBack = {},
        )
        // While picking, the IDLE watcher below is out of composition. When picking ends it starts
        // again and still sees an IDLE phase reached in the meantime.
        return
    }

    // Любая причина вернуть IDLE (ты / хост / обрыв) → выходим в джойн.
    LaunchedEffect(uiState.phase) {
        // Also fires on first composition, so entering with an IDLE phase leaves at once.
        if (uiState.phase == MicPhase.IDLE) onLeave()
    }

    MicScreen(
        state = uiState,
        onMuteChange = { PartyClient.setMuted(it) },
        onVolumeChange = { PartyClient.sendMyGain(it) },
        onPlay = { PartyClient.sendPlay() },
        onPause = { PartyClient.sendPause() },
        onSeekBy = { delta -> PartyClient.seekBy(delta) },
        onLoadTrack = { picking = true },
        onLeave = onLeave,
        onDismissResults = { PartyClient.dismissResults() },
        onAckHostBanner = { PartyClient.ackHostBanner() },
    )
}
