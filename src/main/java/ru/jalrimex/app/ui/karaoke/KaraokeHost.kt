/*
 * Hosts the karaoke screen for whatever the shared player is playing. It combines player state,
 * the per-track timeline offsets, personal favorites and the solo-recording state, and picks a
 * screen from the track's LyricsState. A finished solo recording replaces the whole screen with
 * its result overlay. Otherwise the chosen screen sits in a Box, with the track menu and the
 * lyrics editor drawn on top when they are open. Helpers start a solo recording from the cached
 * lyrics, turn a LyricsDoc into editable LRC text, and track connectivity as Compose state.
 */
package ru.jalrimex.app.ui.karaoke

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ru.jalrimex.app.data.AlignStage
import ru.jalrimex.app.data.LyricsDoc
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.LyricsState
import ru.jalrimex.app.data.PersonalStore
import ru.jalrimex.app.data.SyncTier
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.data.canExportLrc
import ru.jalrimex.app.data.hasTranslation
import ru.jalrimex.app.data.lyricsKey
import ru.jalrimex.app.data.shareLrc
import ru.jalrimex.app.data.songKey
import ru.jalrimex.app.data.syncTierOf
import ru.jalrimex.app.player.PlayerFacade
import ru.jalrimex.app.solo.SoloKaraoke

/**
 * Хост караоке-экрана. Подключается к общему [PlayerFacade] через
 * collectAsState() и вычитает из позиции плеера смещение таймлайна
 * (из карты offsets LyricsRepo).
 */
@Composable
fun KaraokeHost(
    player: PlayerFacade,
    onBack: () -> Unit,
    onParty: (() -> Unit)? = null,
    plainPlayer: Boolean = false,
    onTogglePlainPlayer: () -> Unit = {}
) {
    val ps by player.state.collectAsState()
    val track = ps.track
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val offsets by LyricsRepo.offsets.collectAsState()
    // The offset is looked up by the track's lyricsKey; a track with no stored offset, or no track
    // at all, uses 0.
    val offsetMs = track?.let { offsets[it.lyricsKey] } ?: 0L
    // Lyrics time is player time minus the offset, clamped at zero: position 10000 with offset
    // 1500 gives 8500, and position 1000 with offset 1500 gives 0.
    val lyricsPositionMs = (ps.positionMs - offsetMs).coerceAtLeast(0L)
    // ❤ избранное по song_key + переключатель режима строк.
    val personal by PersonalStore.data.collectAsState()
    val fav = track?.let { personal.favorites.contains(it.songKey) } ?: false
    // Remembered per track so the lambda captures the current track; with no track it does
    // nothing.
    val onFav: () -> Unit = remember(track) { { if (track != null) PersonalStore.toggleFavorite(track) } }
    // The mode survives configuration changes and cycles BILINGUAL → TRANSLATION → ORIGINAL →
    // BILINGUAL.
    var mode by rememberSaveable { mutableStateOf(LyricsMode.BILINGUAL) }
    val cycleMode: () -> Unit = {
        mode = when (mode) {
            LyricsMode.BILINGUAL -> LyricsMode.TRANSLATION
            LyricsMode.TRANSLATION -> LyricsMode.ORIGINAL
            LyricsMode.ORIGINAL -> LyricsMode.BILINGUAL
        }
    }

    val solo by SoloKaraoke.state.collectAsState()
    // Каждый тик плеера кормит SoloKaraoke реальной позицией и состоянием воспроизведения.
    LaunchedEffect(ps.positionMs, ps.isPlaying) {
        SoloKaraoke.onPlayState(ps.positionMs, ps.isPlaying)
        // Авто-финиш: дорожка доиграла почти до конца — фиксируем запись без Стоп.
        if (SoloKaraoke.isSinging()) {
            val dur = ps.durationMs
            // Finishes when within 1200 ms of the end, e.g. duration 180000 finishes at position
            // 178800 or later; an unknown duration of 0 never auto-finishes.
            if (dur > 0 && ps.positionMs >= dur - 1200) SoloKaraoke.finish()
        }
    }
    // Смена трека во время записи — запись отменяется.
    LaunchedEffect(track?.id) {
        if (SoloKaraoke.isSinging()) {
            SoloKaraoke.cancel()
            Toast.makeText(
                ctx,
                "Запись отменена — трек сменился",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Registered once; the returned disposable runs when the host leaves composition.
    DisposableEffect(Unit) { SoloKaraokeDisposable() }

    // Разрешение на микрофон: при отказе — подсказка или переход в настройки приложения.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startSoloFor(track, ps.durationMs, track?.title ?: "", ps.pitchSemitones)
        } else {
            val act = ctx as? Activity
            // If the context is not an Activity, the rationale flag defaults to true and only the
            // short hint is shown.
            val showRationale = act?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ?: true
            if (showRationale) {
                Toast.makeText(ctx, "Разрешите доступ к микрофону, чтобы петь", Toast.LENGTH_SHORT).show()
            } else {
                // A denial with no rationale means the system will not show the dialog again, so
                // the app's settings page is opened instead.
                Toast.makeText(ctx, "Включите микрофон в настройках приложения", Toast.LENGTH_LONG).show()
                // NEW_TASK lets the intent start from a non-Activity context; any failure to open
                // settings is swallowed so the denial path cannot crash.
                try {
                    ctx.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", ctx.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Throwable) { }
            }
        }
    }

    // Трек, для которого открыт редактор своего текста.
    var editorTrack by remember { mutableStateOf<Track?>(null) }
    // Трек, к которому импортируется выбранный .lrc.
    var importTarget by remember { mutableStateOf<Track?>(null) }
    // OpenDocument yields a null uri when the picker is cancelled, and then nothing is imported;
    // importTarget is set by the menu just before launch.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val t = importTarget
        if (t != null && uri != null) {
            // The import runs in the composition's scope, so it is cancelled if the host leaves
            // composition.
            scope.launch { importLrcFile(t, ctx, uri) }
        }
    }

    // Кнопка микрофона: остановить идущую запись или начать новую (с запросом разрешения).
    val onMic: () -> Unit = {
        if (SoloKaraoke.isSinging()) {
            // While singing, the mic button finishes the recording instead of starting a new one.
            SoloKaraoke.finish()
        } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startSoloFor(track, ps.durationMs, track?.title ?: "", ps.pitchSemitones)
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Every solo state other than Singing gives no mic activity: level 0 and not paused.
    val singing = solo as? SoloKaraoke.SoloState.Singing
    val isSinging = singing != null
    val micLevel = singing?.micLevel ?: 0f
    val paused = singing?.paused ?: false

    var menuOpen by remember { mutableStateOf(false) }
    // Re-read from the repository whenever the track changes; picks are written back through
    // setAlignLang.
    var alignLang by remember(track?.id) { mutableStateOf(AlignLang.fromCode(track?.let { LyricsRepo.alignLang(it) })) }
    val onAlignLang: (AlignLang) -> Unit = { picked ->
        alignLang = picked
        if (track != null) LyricsRepo.setAlignLang(track, picked.code)
    }
    val online = rememberOnline()

    // With nothing playing, only the bare status screen is shown and everything below is skipped.
    if (track == null) {
        StatusScreen(title = "", artist = "", message = "Сейчас ничего не играет", loading = false, onBack = onBack)
        return
    }

    // The flow is remembered per track id, so recomposition does not request a new one; Loading
    // shows until its first emission.
    val lyricsState by remember(track.id) { LyricsRepo.stateFor(track) }.collectAsState(initial = LyricsState.Loading)
    // Cover art is addressed by the track id under the external media store audio URI.
    val artUri = "content://media/external/audio/media/" + track.id
    val onTranslate: () -> Unit = {
        if (online) {
            LyricsRepo.updateText(track)
        } else {
            Toast.makeText(ctx, "Нет интернета — перевод недоступен офлайн", Toast.LENGTH_SHORT).show()
        }
    }

    // Ждём окончания привязки: если точная привязка не вышла — сообщаем.
    var alignWanted by remember(track.id) { mutableStateOf(false) }
    // alignWanted records that an alignment was seen for this track, so the notice only follows a
    // real alignment. Example: Aligning(PROCESSING) sets it; a later Ready whose doc is only
    // line-synced shows the toast and clears it. An ERROR stage never sets it.
    LaunchedEffect(lyricsState) {
        val s = lyricsState
        when {
            s is LyricsState.Aligning && s.stage != AlignStage.ERROR -> {
                alignWanted = true
            }
            s is LyricsState.Ready && alignWanted -> {
                alignWanted = false
                if (syncTierOf(s.doc) == SyncTier.PO_STROKAM) {
                    Toast.makeText(ctx, "Точная привязка «по звукам» не вышла — показываю по строкам", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Итог Solo-записи: сохраняем балл и показываем экран результата.
    val res = solo as? SoloKaraoke.SoloState.Result
    // A solo result takes over the whole screen; the early return skips the lyrics screens and
    // menus.
    if (res != null) {
        // Computed during composition, before the effect below stores the new score, so it holds
        // the best from before this attempt.
        val best = remember(res) { PersonalStore.recordFor(track)?.best ?: 0 }
        LaunchedEffect(res) {
            val now = System.currentTimeMillis()
            // Последний аргумент — номер дня с эпохи.
            PersonalStore.noteScore(track, res.score, res.mode.name, now, now / 86_400_000L)
        }
        val stats by PersonalStore.data.collectAsState()
        SoloResultOverlay(
            res.score, res.title, res.coveragePct, res.songTitle, res.mode, res.penaltyPct, best, stats.streak,
            {
                // Retrying rewinds to the start before a new recording begins, so lyrics and
                // recording start together.
                player.seekTo(0L)
                startSoloFor(track, ps.durationMs, track.title, ps.pitchSemitones)
            },
            onParty,
            { SoloKaraoke.dismissResult() }
        )
        return
    }

    // The menu state is decided in this order: a karaoke-level doc counts as KARAOKE even if it
    // also has translations, then any non-blank translation counts as TRANSLATED, otherwise TEXT.
    // Failed alignments and unknown states count as NONE.
    val menuState = when (val s = lyricsState) {
        is LyricsState.Aligning -> if (s.stage == AlignStage.ERROR) MenuLyricState.NONE else MenuLyricState.ALIGNING
        is LyricsState.None -> MenuLyricState.NONE
        is LyricsState.Ready -> when {
            s.doc.level == "karaoke" -> MenuLyricState.KARAOKE
            s.doc.lines.any { !it.tr.isNullOrBlank() } -> MenuLyricState.TRANSLATED
            else -> MenuLyricState.TEXT
        }
        else -> MenuLyricState.NONE
    }

    // The Box stacks the menu and editor sheets over whichever screen is chosen below.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (val s = lyricsState) {
        is LyricsState.Loading -> StatusScreen(
            track.title, track.artist, "Ищем текст…", true, onBack,
            player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true }
        )
        is LyricsState.Aligning -> when (s.stage) {
            AlignStage.UPLOADING -> StatusScreen(
                track.title, track.artist, "Отправляем трек на сервер…", true, onBack,
                player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true }
            )
            AlignStage.PROCESSING -> StatusScreen(
                track.title, track.artist,
                "Собираем караоке по звукам. Обычно пара минут; если сервер занят — до 10–15.\nМожно слушать дальше, оно появится само.",
                true, onBack,
                player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true }
            )
            // Retrying alignment uses the language currently picked, which this screen also lets
            // the user change.
            AlignStage.ERROR -> StatusScreen(
                track.title, track.artist, "Не получилось собрать караоке\n" + (s.error ?: ""), false, onBack,
                actionLabel = "Попробовать снова",
                onAction = { LyricsRepo.reAlign(track, alignLang.code) },
                player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true },
                alignLang = alignLang, onPickAlignLang = onAlignLang
            )
            AlignStage.DONE -> StatusScreen(
                track.title, track.artist, "Готово, обновляем…", true, onBack,
                player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true }
            )
        }
        is LyricsState.None -> {
            // The offline flag separates a failed download, offered a plain retry, from a track
            // with no lyrics, offered alignment or manual text.
            if (s.offline) {
                StatusScreen(
                    track.title, track.artist, "Не удалось загрузить текст. Проверьте интернет",
                    false, onBack,
                    actionLabel = "Повторить",
                    onAction = { scope.launch { refreshTrackLyrics(track) } },
                    player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true }
                )
            } else {
                StatusScreen(
                    track.title, track.artist, "Текста песни пока нет",
                    false, onBack,
                    actionLabel = "Сделать караоке",
                    onAction = { LyricsRepo.makeKaraoke(track, alignLang.code) },
                    secondaryLabel = "Свой текст",
                    onSecondary = { editorTrack = track },
                    player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true }
                )
            }
        }
        is LyricsState.Ready -> {
            // The sync tier and translation flag are worked out from the doc on every
            // recomposition and passed to whichever screen is shown.
            val tier = syncTierOf(s.doc)
            val hasTr = hasTranslation(s.doc)
            when {
                // Простой плеер без текста.
                plainPlayer ->
                    StatusScreen(
                        track.title, track.artist, "", false, onBack,
                        player = player, playerState = ps, artUri = artUri, onMenu = { menuOpen = true },
                        onToggleText = onTogglePlainPlayer
                    )
                // KaraokeScreen reports seek targets in lyrics time, so the offset is added back:
                // a tap at 8500 with offset 1500 seeks the player to 10000.
                s.doc.level == "karaoke" ->
                    KaraokeScreen(
                        track.title, track.artist, tier, s.translating, hasTr, s.doc, artUri, lyricsPositionMs,
                        ps.durationMs, ps.isPlaying, mode, isSinging, micLevel,
                        { player.seekTo((it + offsetMs).coerceAtLeast(0L)) }, { player.toggle() }, { player.prev() }, { player.next() },
                        cycleMode, onTogglePlainPlayer, onMic, onBack, { menuOpen = true },
                        ps.repeat, ps.shuffle, ps.repeatMode,
                        { player.toggleRepeat() }, { player.toggleShuffle() },
                        fav, onFav, onTranslate
                    )
                else ->
                    TextLyricsScreen(
                        track.title, track.artist, tier, s.translating, hasTr, s.doc, artUri, lyricsPositionMs,
                        ps.durationMs, mode, ps.isPlaying, isSinging, micLevel, paused,
                        { player.seekTo(it) }, { player.toggle() }, { player.prev() }, { player.next() },
                        cycleMode, onTogglePlainPlayer, onMic,
                        { LyricsRepo.makeKaraoke(track, alignLang.code) },
                        onBack, { menuOpen = true },
                        ps.repeat, ps.shuffle, ps.repeatMode,
                        { player.toggleRepeat() }, { player.toggleShuffle() },
                        fav, onFav, onTranslate
                    )
            }
        }
        }

        if (menuOpen) {
            // The cached doc is remembered per lyricsKey; export is offered only when canExportLrc
            // accepts it, which the non-null assertion relies on.
            val cached = remember(track.lyricsKey) { LyricsRepo.cachedDoc(track) }
            TrackMenuSheet(
                track.title, track.artist, menuState, alignLang, online, offsetMs,
                { LyricsRepo.nudgeOffset(track, it) },
                { LyricsRepo.clearOffset(track) },
                if (canExportLrc(cached)) { { shareLrc(ctx, track, cached!!) } } else null,
                ps.speed, { player.setSpeed(it) },
                ps.pitchSemitones, { player.setPitchSemitones(it) },
                ps.vocalCancel, { player.setVocalCancel(!ps.vocalCancel) },
                { editorTrack = track },
                {
                    importTarget = track
                    // runCatching keeps a failed picker launch, such as having no document picker,
                    // from crashing the host.
                    runCatching { importLauncher.launch(arrayOf("*/*")) }
                },
                onAlignLang,
                { LyricsRepo.reAlign(track, it) },
                { LyricsRepo.makeKaraoke(track, it) },
                { LyricsRepo.updateText(track) },
                { LyricsRepo.resetTrack(track) },
                { LyricsRepo.cancelAlign(track) },
                { menuOpen = false }
            )
        }

        // The editor stays open while editorTrack is set; its initial text comes from the cached
        // doc, or is empty if none is cached.
        editorTrack?.let { t ->
            val initial = remember(t.lyricsKey) { LyricsRepo.cachedDoc(t)?.let { docToText(it) } ?: "" }
            // saveManualLyrics returns false for empty text, which picks the "nothing saved"
            // message; the sheet closes either way.
            LyricsEditorSheet(
                initial,
                { text ->
                    val msg = if (LyricsRepo.saveManualLyrics(t, text)) "Текст сохранён" else "Пусто — ничего не сохранил"
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    editorTrack = null
                },
                { editorTrack = null }
            )
        }
    }
}

/** Запускает Solo-запись под трек по тексту из кэша. */
private fun startSoloFor(track: Track?, durationMs: Long, songTitle: String, transposeSemis: Int = 0) {
    // Without a track no recording is started; the cached doc is passed as is, even when nothing
    // is cached.
    if (track == null) return
    SoloKaraoke.start(
        LyricsRepo.cachedDoc(track), durationMs, songTitle, transposeSemis,
    )
}

/** LyricsDoc → текст для редактора: строки с таймкодом в формате LRC, без таймкода — как есть. */
private fun docToText(doc: LyricsDoc): String =
    doc.lines.joinToString("\n") { l ->
        val t = l.t; if (t == null || t < 0) l.orig
        else {
            // Minutes, seconds and hundredths come from integer division: t = 83450 gives 1, 23
            // and 45, written as [01:23.45]. Lines with a null or negative time keep their bare
            // original text.
            val m = t / 60000; val s = (t % 60000) / 1000; val cs = (t % 1000) / 10
            "[%02d:%02d.%02d]%s".format(m, s, cs, l.orig)
        }
    }

/** Есть ли у устройства связь (для гейта онлайн-действий в меню). */
@Composable
private fun rememberOnline(): Boolean {
    val ctx = LocalContext.current
    // Starts from LyricsRepo.isOnline() and afterwards changes only through the network callback.
    val online = remember { mutableStateOf(LyricsRepo.isOnline()) }
    DisposableEffect(Unit) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = OnlineNetworkCallback(online)
        if (cm != null) {
            // Registration failures are swallowed, leaving the state at its initial value.
            try { cm.registerDefaultNetworkCallback(cb) } catch (_: Throwable) { }
        }
        // The disposable is given the manager and the callback that was registered.
        NetworkCallbackDisposable(cm, this, cb)
    }
    return online.value
}
