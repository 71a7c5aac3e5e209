/*
 * Hosts the whole UI as one Compose tree and switches between library, karaoke, settings and party
 * screens through a remembered screen value rather than separate activities. Library data and
 * settings come from LibraryRepo flows, and playback state comes from PlayerFacadeImpl. User
 * actions go back to these through callbacks launched in the composition's coroutine scope. Invite
 * links that arrive in onCreate or onNewIntent are parsed into deepLinkJoin, which a
 * LaunchedEffect watches and the party join route consumes and clears. The permission and
 * folder-picker launchers are registered as property initializers, because activity result
 * registration must happen before the activity is started.
 */
package ru.jalrimex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.jalrimex.app.data.LibraryRepo
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.party.PartyEntryScreen
import ru.jalrimex.app.party.PartyJoinRoute
import ru.jalrimex.app.party.PartyMicRoute
import ru.jalrimex.app.party.StageHostScreen
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.player.PlayerFacadeImpl
import ru.jalrimex.app.player.SleepTimer
import ru.jalrimex.app.ui.karaoke.KaraokeHost
import ru.jalrimex.app.ui.library.LibraryScreen
import ru.jalrimex.app.ui.library.diagnoseLibrary
import ru.jalrimex.app.ui.settings.SettingsScreen
import ru.jalrimex.app.ui.theme.Jalrimex
import ru.jalrimex.app.ui.theme.JalrimexTheme

class MainActivity : ComponentActivity() {
    /** Ссылка-приглашение jalrimex://join, пришедшая в интенте и ещё не обработанная. */
    val deepLinkJoin = mutableStateOf<JoinInfo?>(null)

    /**
     * From API 33, audio reads need READ_MEDIA_AUDIO instead of the storage permission, so the
     * requested permission depends on the running SDK. LibraryRepo.hasPermission checks the same
     * pair.
     */
    private val audioPermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * A rescan starts only when the permission is granted. A refusal leaves the library unchanged,
     * and onCreate asks again on the next creation.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) lifecycleScope.launch { permissionRescan() }
    }

    /**
     * The picker returns null on cancel, and treePath may also give null. In either case nothing
     * is added. The folder is stored as a file-system path because LibraryRepo matches folders
     * against MediaStore file paths by prefix.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val path = uri?.let { treePath(it) } ?: return@registerForActivityResult
        lifecycleScope.launch { folderPickerAddFolder(path, this@MainActivity) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The link is read from the launching intent before setContent, so the first composition
        // already sees deepLinkJoin.
        takeDeepLink(intent)
        setContent { JalrimexTheme { Content() } }
        // The permission is requested on every creation, including re-creation after a
        // configuration change, for as long as it is missing.
        if (checkSelfPermission(audioPermission) != PackageManager.PERMISSION_GRANTED) {
            permissionRequest.launch(audioPermission)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that arrives while the activity is alive replaces any unconsumed one. The
        // LaunchedEffect keyed on deepLinkJoin reacts to the new value.
        takeDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one right after onCreate. It is tied to
        // the lifecycle scope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { onResumeRescan() }
    }

    private fun takeDeepLink(intent: Intent?) {
        // Intents without data, and links that JoinInfo.parse rejects, are ignored and leave any
        // earlier pending link in place.
        val data = intent?.dataString ?: return
        JoinInfo.parse(data)?.let { deepLinkJoin.value = it }
    }

    /** content://…/tree/primary:Music/Rock → /storage/emulated/0/Music/Rock */
    @Suppress("DEPRECATION")
    private fun treePath(uri: Uri): String? {
        // Non-tree URIs make getTreeDocumentId throw, and then the raw URI path is used. A
        // document id has the form volume:relative, so 1234-ABCD:Music gives
        // /storage/1234-ABCD/Music. An id with no colon gives just the volume root.
        val docId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return uri.path
        val volume = docId.substringBefore(':')
        val rel = docId.substringAfter(':', "")
        val root = if (volume == "primary") Environment.getExternalStorageDirectory().path else "/storage/$volume"
        return if (rel.isEmpty()) root else "$root/$rel"
    }

    @Composable
    private fun Content() {
        // The current screen lives only in composition memory and is not saved across re-creation,
        // so a re-created activity starts again at Library.
        val screen = remember { mutableStateOf(Screen.Library) }
        val scope = rememberCoroutineScope()
        // Each flow starts from an empty or false default until LibraryRepo emits, so the first
        // frames can show an empty library.
        val tracks by LibraryRepo.tracks.collectAsState(initial = emptyList<Track>())
        val folders by LibraryRepo.folders.collectAsState(initial = emptySet())
        val showAll by LibraryRepo.showAll.collectAsState(initial = false)
        val sortByArtist by LibraryRepo.sortByArtist.collectAsState(initial = false)
        // plainPlayer and playerState are kept as State objects instead of delegated values
        // because they are passed whole to helper functions.
        val plainPlayer = LibraryRepo.plainPlayer.collectAsState(initial = false)
        val playerState = PlayerFacadeImpl.state.collectAsState()
        val sleepMinutes by SleepTimer.minutesLeft.collectAsState()
        val badges = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
        val diagnosis = remember { mutableStateOf("") }
        val exitHint = remember { mutableStateOf(false) }

        // This re-runs whenever the track list changes or the user returns to Library. Badges are
        // not reloaded while another screen is shown.
        LaunchedEffect(tracks, screen.value) { if (screen.value == Screen.Library) loadBadges(tracks, badges) }
        // The effect is keyed on emptiness rather than on the list, so it runs each time the
        // library becomes empty, not on every rescan that keeps it non-empty.
        LaunchedEffect(tracks.isEmpty()) { if (tracks.isEmpty()) diagnoseLibrary(diagnosis) }
        // Keying on the track id makes this run once per track change and not on play or pause.
        LaunchedEffect(playerState.value.track?.id) { notePlayedTrack(playerState) }
        LaunchedEffect(deepLinkJoin.value) { checkDeepLinkJoin(this@MainActivity, screen) }
        LaunchedEffect(exitHint.value) { hideExitHint(exitHint) }

        // Back from any other screen returns to Library. On Library, the first press only shows
        // the hint, and a second press while the hint is still showing finishes the activity.
        BackHandler {
            if (screen.value != Screen.Library) screen.value = Screen.Library
            else if (exitHint.value) finish()
            else exitHint.value = true
        }

        val toLibrary = { screen.value = Screen.Library }
        when (screen.value) {
            // onOpenLyrics starts playback only when a different track is requested, so opening
            // lyrics for the current song keeps its position.
            Screen.Library -> LibraryScreen(
                tracks = tracks,
                badges = badges.value,
                currentTrack = playerState.value.track,
                playing = playerState.value.isPlaying,
                onPlay = { t, queue -> PlayerFacadeImpl.play(t, queue) },
                onPlayPause = { PlayerFacadeImpl.toggle() },
                onOpenSettings = { screen.value = Screen.Settings },
                onChangeSort = { scope.launch { toggleSortByArtist(sortByArtist) } },
                onReloadLibrary = { scope.launch { LibraryRepo.rescan(); diagnoseLibrary(diagnosis) } },
                onOpenLyrics = { t, queue ->
                    if (playerState.value.track?.id != t.id) PlayerFacadeImpl.play(t, queue)
                    screen.value = Screen.Karaoke
                },
                onOpenParty = { screen.value = Screen.PartyEntry },
                sortByArtist = sortByArtist,
                diagnosis = diagnosis.value,
            )
            Screen.Karaoke -> KaraokeHost(
                player = PlayerFacadeImpl,
                onBack = toLibrary,
                onParty = { screen.value = Screen.PartyEntry },
                plainPlayer = plainPlayer.value,
                onTogglePlainPlayer = { scope.launch { togglePlainPlayer(plainPlayer) } },
            )
            // The sleep button steps through SleepTimer.options and wraps around. With four
            // options and the third armed, (2+1)%4 = 3 arms the fourth, and the fourth leads back
            // to the first. An armed value that is not in the list gives indexOf -1, so the first
            // option is armed.
            Screen.Settings -> SettingsScreen(
                folders = folders,
                showAll = showAll,
                version = BuildConfig.VERSION_NAME,
                onAddFolder = { folderPicker.launch(null) },
                onRemoveFolder = { scope.launch { removeFolderAndRescan(it) } },
                onRestoreFolder = { scope.launch { addFolderAndRescan(it) } },
                onSetShowAll = { scope.launch { setShowAllAndRescan(it) } },
                onBack = toLibrary,
                sleepMinutes = sleepMinutes,
                onCycleSleep = {
                    val options = SleepTimer.options
                    SleepTimer.arm(options[(options.indexOf(SleepTimer.armed.value) + 1) % options.size])
                },
            )
            Screen.PartyEntry -> PartyEntryScreen(
                onHostHere = { screen.value = Screen.Stage },
                onJoinAsMic = { screen.value = Screen.PartyJoin },
                onBack = toLibrary,
            )
            // Stage gets no back callback, so leaving it relies on the BackHandler above.
            Screen.Stage -> StageHostScreen(tracks = tracks, allowLocalPick = true)
            // Both exits clear deepLinkJoin, so an invite that has been used or dismissed is not
            // passed as autoJoin again.
            Screen.PartyJoin -> PartyJoinRoute(
                onBack = { deepLinkJoin.value = null; screen.value = Screen.Library },
                onJoined = { deepLinkJoin.value = null; screen.value = Screen.PartyMic },
                autoJoin = deepLinkJoin.value,
            )
            Screen.PartyMic -> PartyMicRoute(tracks = tracks, onLeave = toLibrary)
        }
        // The hint is drawn only over Library. If the flag is still true when another screen is
        // shown, the hint stays hidden there.
        if (exitHint.value && screen.value == Screen.Library) ExitHint()
    }

    @Composable
    private fun ExitHint() {
        val c = Jalrimex.colors
        Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
            Text(
                "Нажмите «Назад» ещё раз, чтобы выйти",
                Modifier.background(c.surfaceHi, RoundedCornerShape(16.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
                color = c.textHi, style = Jalrimex.type.label,
            )
        }
    }
}
