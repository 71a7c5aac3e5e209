package ru.jalrimex.app.party.mic

import android.content.Context
import android.provider.Settings
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

import ru.jalrimex.app.data.Track
import ru.jalrimex.app.party.NetUtil
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.party.proto.LoadSong
import ru.jalrimex.app.party.proto.MicUiState

private val Context.partyPrefs: DataStore<Preferences> by preferencesDataStore("party_prefs")

/**
 * Клиент микрофона вечеринки: синглтон-обёртка над [MicEngineImpl] + фоновый [MicForegroundService]
 * + Wi-Fi low-latency лок на время сессии.
 */
object PartyClient {
    private const val TAG = "PartyClient"
    const val DEFAULT_NAME = "Певец"

    private lateinit var appContext: Context

    private val KEY_NAME = stringPreferencesKey("name")

    private val engine = MicEngineImpl(AndroidAudioSource())
    val state: StateFlow<MicUiState> get() = engine.state

    private lateinit var trackServer: TrackServer

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var releaseWifi: (() -> Unit)? = null

    /** Ленивая инициализация; повторные вызовы игнорируются. */
    fun init(context: Context) {
        // This is double-checked initialisation. The fast path skips the lock, and the second
        // check inside synchronized stops two threads from both creating a TrackServer. Every
        // other member needs init to have run first, otherwise lateinit throws.
        if (::appContext.isInitialized) return
        synchronized(this) {
            if (::appContext.isInitialized) return
            appContext = context.applicationContext
            trackServer = TrackServer(appContext)
        }
    }

    /** Сохранённое имя гостя. */
    val singerName: Flow<String>
        get() = appContext.partyPrefs.data.map { it[KEY_NAME] ?: DEFAULT_NAME }

    /** Подключиться к вечеринке. Имя сохраняем на будущее. */
    fun join(info: JoinInfo, name: String) {
        val n = name.trim().ifBlank { DEFAULT_NAME }
        scope.launch {
            // Saving the name happens in the background and any failure is swallowed. A DataStore
            // error must not stop the join, which continues synchronously below.
            runCatching { appContext.partyPrefs.edit { it[KEY_NAME] = n } }
        }
        MicForegroundService.start(appContext)
        // A second join without a leave frees the earlier lock before taking a new one.
        releaseWifi?.invoke()
        releaseWifi = NetUtil.acquireLowLatencyWifi(appContext, "jalrimex:mic")
        engine.connect(info, deviceId = deviceId(), name = n)
    }

    /**
     * Выйти: закрыть mic-сессию, остановить сервер треков, освободить Wi-Fi лок, остановить FGS.
     */
    fun leave() {
        engine.disconnect()
        trackServer.stopSafely()
        // The lock is released at most once, because the reference is cleared straight after. A
        // second leave is a no-op here.
        releaseWifi?.invoke()
        releaseWifi = null
        MicForegroundService.stop(appContext)
    }

    fun setMuted(muted: Boolean) = engine.setMuted(muted)
    fun sendMyGain(value: Float) {
        val me = engine.state.value.singerId
        // A singerId of zero or below means the host has not assigned an id yet, so the gain is
        // not sent.
        if (me > 0) engine.sendGain(me, value)
    }
    fun sendPlay() = engine.sendPlay()
    fun sendPause() = engine.sendPause()
    fun seekBy(deltaMs: Long) {
        val s = engine.state.value
        // Seeking only works once the track length is known. The target is clamped to
        // 0..durationMs, so with posMs=5000 and durationMs=180000 a delta of -10000 lands on 0,
        // not -5000.
        if (s.durationMs > 0) engine.sendSeek((s.posMs + deltaMs).coerceIn(0, s.durationMs))
    }
    fun dismissResults() = engine.clearResults()
    fun ackHostBanner() = engine.clearBecameHost()

    /** Разрешить выдачу трека через [TrackServer]. */
    fun allowTrack(mediaId: Long) = trackServer.allow(mediaId)

    /**
     * Рассылает LoadSong для выбранного трека. Возвращает true, если отправлено,
     * и false, если не удалось определить IP хоста.
     *
     * IP берём из [hostIpOverride], иначе как Wi-Fi-адрес телефона ([HostSongLoader.wifiIpv4]).
     */
    suspend fun loadSong(track: Track): Boolean {
        // A manual override wins even when it is wrong. Only when it is null does the Wi-Fi
        // address lookup run.
        val host = hostIpOverride ?: HostSongLoader.wifiIpv4(appContext)
        if (host == null) {
            Log.w(TAG, "loadSong: не нашли Wi-Fi IPv4 — телефон не в сети вечеринки?")
            return false
        }
        val msg = HostSongLoader.buildLoadSong(appContext, track, host)
        engine.sendLoadSong(msg)
        return true
    }

    /** Ручной IP хоста; если задан — перекрывает автоопределение. */
    @Volatile var hostIpOverride: String? = null

    /**
     *  Идентификатор устройства (ANDROID_ID), либо "jalrimex-unknown", если получить не удалось.
     */
    private fun deviceId(): String =
        runCatching {
            // Any exception, or a null result, falls back to "jalrimex-unknown".
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: "jalrimex-unknown"
}
