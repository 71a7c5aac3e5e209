package ru.jalrimex.app.party.mic

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.jalrimex.app.audio.PitchTracker
import ru.jalrimex.app.party.proto.AudioSource
import ru.jalrimex.app.party.proto.Bye
import ru.jalrimex.app.party.proto.Denied
import ru.jalrimex.app.party.proto.Gain
import ru.jalrimex.app.party.proto.Hello
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.party.proto.Jsonl
import ru.jalrimex.app.party.proto.LoadSong
import ru.jalrimex.app.party.proto.MicEngine
import ru.jalrimex.app.party.proto.MicPhase
import ru.jalrimex.app.party.proto.MicState
import ru.jalrimex.app.party.proto.MicUiState
import ru.jalrimex.app.party.proto.PartyConst
import ru.jalrimex.app.party.proto.PartyMsg
import ru.jalrimex.app.party.proto.Pause
import ru.jalrimex.app.party.proto.Play
import ru.jalrimex.app.party.proto.PlayState
import ru.jalrimex.app.party.proto.Scores
import ru.jalrimex.app.party.proto.Seek
import ru.jalrimex.app.party.proto.Singers
import ru.jalrimex.app.party.proto.SongEnded
import ru.jalrimex.app.party.proto.SongLoaded
import ru.jalrimex.app.party.proto.VoiceAuth
import ru.jalrimex.app.party.proto.VoicePacket
import ru.jalrimex.app.party.proto.Welcome

/**
 * Реализация [MicEngine]: держит TCP-сеанс поющего и UDP-голос, переподключается
 * с экспоненциальным бэкоффом, снимает звук через [audioSource], скорит через [scorer].
 *
 * Потокобезопасность: [connect]/[disconnect]/[setMuted] вызываются с UI; жизненный цикл
 * сессии живёт в [scope]. Сокет, outbox-канал и audio-callback работают из разных потоков,
 * поэтому они под @Volatile.
 */
class MicEngineImpl(
    private val audioSource: AudioSource,
    private val scorer: EnergyScorer = EnergyScorer(),
    private val pitch: PitchTracker = PitchTracker(),
    private val connectTimeoutMs: Int = 5_000,
    private val micStatePeriodMs: Long = 500L,
    private val reconnectBaseMs: Long = 1_000L,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) : MicEngine {

    companion object {
        /** Период обновления [MicUiState.micLevel] в UI. */
        private const val LEVEL_UI_PERIOD_MS = 100L
    }

    private val _state = MutableStateFlow(MicUiState())
    override val state: StateFlow<MicUiState> = _state

    private var scope: CoroutineScope? = null

    // Outbox текущей сессии; сессия зануляет его, только если он всё ещё её (проверка по идентичности)
    @Volatile private var outbox: Channel<PartyMsg>? = null
    @Volatile private var welcomedInSession = false
    @Volatile private var lastLevel = 0f

    // Какая сессия запустила микрофон (её outbox); по нему finally решает, гасить ли захват
    @Volatile private var audioStartedBy: Channel<PartyMsg>? = null

    // Сокет текущей сессии + флаг намеренного отключения
    @Volatile private var activeSocket: Socket? = null
    @Volatile private var closing = false

    private enum class SessionEnd {
        /** Связь потеряна: бэкофф и переподключение. */
        LOST,
        /** Сервер отказал — не переподключаемся. */
        DENIED,
        /** Намеренное отключение. */
        CLOSED,
    }

    override fun connect(join: JoinInfo, deviceId: String, name: String) {
        // Tears down any previous session first; only one scope, socket and capture are live at a
        // time.
        disconnect()
        _state.value = MicUiState(phase = MicPhase.CONNECTING, roomName = join.roomName)
        // SupervisorJob: падение одной корутины не роняет scope целиком
        val s = CoroutineScope(ioDispatcher + SupervisorJob())
        scope = s
        s.launch { sessionLoop(join, deviceId, name) }
    }

    override fun disconnect() {
        // Raised before the socket is closed so the session sees the close as CLOSED, not LOST,
        // and does not start a reconnect; lowered again at the end so the next connect starts
        // clean.
        closing = true
        // Best effort: trySend drops Bye if the channel is full or already closed, and the socket
        // is closed right after, so the writer may not get to send it.
        outbox?.trySend(Bye)
        // Закрытие сокета прерывает блокирующий read, и петля сессии выходит
        runCatching { activeSocket?.close() }
        scope?.cancel()
        scope = null
        audioSource.stop()
        _state.value = MicUiState()
        closing = false
    }

    // Mute сразу уходит серверу, не дожидаясь тика MicState.
    override fun setMuted(muted: Boolean) {
        _state.update { it.copy(muted = muted) }
        outbox?.trySend(MicState(muted, lastLevel))
    }

    override fun sendLoadSong(msg: LoadSong) { outbox?.trySend(msg) }

    override fun sendPlay() { outbox?.trySend(Play) }

    override fun sendPause() { outbox?.trySend(Pause) }

    override fun sendSeek(posMs: Long) { outbox?.trySend(Seek(posMs)) }

    override fun sendGain(singerId: Int, value: Float) {
        // Clamped to 0..1 before sending; for example 1.4 goes out as 1.0.
        outbox?.trySend(Gain(singerId, value.coerceIn(0f, 1f)))
    }

    /** Сбрасывает результаты после их показа. */
    fun clearResults() {
        _state.update { it.copy(results = emptyList()) }
    }

    /**
     * Гасит флаг becameHost после показа баннера «вы стали хостом» — иначе он так и
     * останется поднятым.
     */
    fun clearBecameHost() {
        _state.update { it.copy(becameHost = false) }
    }

    // ── Сессия: коннект с экспоненциальным бэкоффом до отказа или намеренного отключения ────
    private suspend fun sessionLoop(join: JoinInfo, deviceId: String, name: String) {
        var attempt = 0
        while (coroutineContext.isActive) {
            welcomedInSession = false
            val end = try {
                runSession(join, deviceId, name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                println("JalrimexMic: session lost: ${e::class.java.simpleName}: ${e.message}")
                SessionEnd.LOST
            }
            if (end == SessionEnd.LOST) println("JalrimexMic: session ended LOST (welcomed=$welcomedInSession)")
            when (end) {
                SessionEnd.DENIED, SessionEnd.CLOSED -> return
                SessionEnd.LOST -> {
                    if (closing || !coroutineContext.isActive) return
                    // Reset only after a Welcome, so a server that accepts and then drops us
                    // retries fast, while one that never answers keeps backing off.
                    if (welcomedInSession) attempt = 0  // сеанс реально жил — бэкофф снова с базы
                    _state.update { it.copy(phase = MicPhase.LOST, micLevel = 0f) }
                    // Shift caps at 3, so with the default 1000 ms base the waits are 1000, 2000,
                    // 4000, 8000, then 8000 ms for every later try; attempt keeps growing but
                    // never widens the delay.
                    delay(reconnectBaseMs shl minOf(attempt, 3))  // 1s,2s,4s,8s,8s,…
                    attempt++
                }
            }
        }
    }

    // Один сеанс: читатель разбирает сообщения сервера, писатель шлёт outbox, голос идёт по UDP.
    // Исключение наверху = LOST (реконнект); отказ и намеренное отключение дают DENIED/CLOSED.
    private suspend fun runSession(join: JoinInfo, deviceId: String, name: String): SessionEnd {
        // activeSocket/outbox зануляем, только если они всё ещё наши: чужую сессию не трогаем.
        val socket = Socket()
        activeSocket = socket
        try {
            socket.connect(InetSocketAddress(join.host, join.port), connectTimeoutMs)
            socket.tcpNoDelay = true
            // A 10 s read timeout makes a silent server end the blocking read with an exception,
            // which the session loop treats as LOST; the ticker normally makes the server answer
            // well within that.
            socket.soTimeout = 10_000
            val reader = socket.getInputStream().bufferedReader()
            val writer = socket.getOutputStream().writer()

            Jsonl.writeMsg(writer, Hello(token = join.token, deviceId = deviceId, name = name))
            // A closed stream before the first reply counts as LOST and is retried; any first
            // message other than Denied or Welcome is handled the same way.
            when (val first = Jsonl.readMsg(reader) ?: return SessionEnd.LOST) {
                is Denied -> {
                    _state.update { it.copy(phase = MicPhase.DENIED, deniedReason = first.reason) }
                    return SessionEnd.DENIED
                }
                is Welcome -> {
                    welcomedInSession = true
                    _state.update {
                        it.copy(
                            phase = MicPhase.IN_ROOM,
                            roomName = first.roomName,
                            singerId = first.singerId,
                            isHost = first.isHost,
                            singers = first.singers,
                            deniedReason = null,
                            myGain = first.gain,
                            everInRoom = true,
                            scoring = false,
                            results = emptyList(),
                        )
                    }
                }
                else -> return SessionEnd.LOST
            }

            // Created only after Welcome, so send calls made during the handshake are dropped
            // because outbox is still null.
            val out = Channel<PartyMsg>(64)
            outbox = out
            val udp = DatagramSocket()
            try {
                // coroutineScope: дожидается дочерних корутин, исключения читателя всплывают
                // в петлю реконнекта.
                coroutineScope {
                    // Писатель outbox: при ошибке записи закрываем сокет, чтобы сессия не висела молча
                    val writerJob = launch {
                        // The loop ends when the channel closes; on a write failure the socket is
                        // closed so the reader wakes up and the session ends instead of hanging.
                        runCatching { for (m in out) Jsonl.writeMsg(writer, m) }
                            .onFailure { runCatching { socket.close() } }  // разбудить блокирующий read
                    }

                    // Тик MicState раз в micStatePeriodMs; send (не trySend) ждёт места в канале,
                    // а не теряет тик.
                    val ticker = launch {
                        while (isActive) {
                            // A muted singer still reports muted state and level every period, so
                            // the server keeps seeing the session as alive.
                            out.send(MicState(_state.value.muted, lastLevel))
                            delay(micStatePeriodMs)
                        }
                    }

                    try {
                        // Захват микрофона помечаем outbox этой сессии как владельца.
                        audioStartedBy = out
                        startVoice(udp, InetSocketAddress(join.host, join.port), VoiceAuth(join.token))

                        // Runs until the server closes the stream; exceptions from read propagate
                        // out of coroutineScope to sessionLoop as LOST.
                        while (true) handleServerMsg(Jsonl.readMsg(reader) ?: break, out)
                        // null = сервер закрыл сокет → LOST (если не closing) → реконнект с бэкоффом.
                    } finally {
                        // Гасим микрофон, только если захват всё ещё наш.
                        if (audioStartedBy === out) audioSource.stop()
                        ticker.cancel()
                        writerJob.cancel()
                        out.close()
                    }
                }
            } finally {
                // Only clear the shared outbox if no newer session has replaced it, so senders
                // keep reaching the live session.
                if (outbox === out) outbox = null
                runCatching { udp.close() }
            }
            // Reaching here means the reader saw end of stream; the closing flag set by disconnect
            // tells a deliberate close from a dropped link.
            return if (closing) SessionEnd.CLOSED else SessionEnd.LOST
        } finally {
            // Same ownership rule for the socket: disconnect must be able to close the current
            // session's socket, not a stale one.
            if (activeSocket === socket) activeSocket = null
            runCatching { socket.close() }
        }
    }

    private fun handleServerMsg(msg: PartyMsg, out: Channel<PartyMsg>) {
        when (msg) {
            is Singers -> _state.update {
                // Ищем себя в списке; если нас там нет — прежний isHost.
                val me = msg.singers.firstOrNull { s -> s.singerId == it.singerId }
                val isHost = me?.isHost ?: it.isHost
                // Поднимаем только на фронте (был не хостом — стал), не на каждом списке.
                val becameHost = isHost && !it.isHost
                // becameHost stays raised until clearBecameHost, even if a later list shows we are
                // no longer host.
                it.copy(isHost = isHost, singers = msg.singers, becameHost = it.becameHost || becameHost)
            }

            is Gain -> {
                // Gain messages for other singers are ignored; only our own level is mirrored into
                // the UI.
                if (msg.singerId == _state.value.singerId) _state.update { it.copy(myGain = msg.value) }
            }

            is SongLoaded -> {
                scorer.reset(msg.doc, msg.durationMs)
                pitch.reset()
                _state.update {
                    it.copy(
                        songTitle = msg.title, songArtist = msg.artist, doc = msg.doc,
                        durationMs = msg.durationMs, posMs = 0, playing = false, results = emptyList(), scoring = false,
                    )
                }
            }

            is PlayState -> {
                scorer.onPlayState(msg.posMs, msg.playing, nowMs())
                _state.update { it.copy(posMs = msg.posMs, playing = msg.playing) }
            }

            is SongEnded -> {
                // trySend: не блокируем читателя; при полном канале результат теряется
                out.trySend(scorer.finish())
                _state.update { it.copy(playing = false, scoring = true) }
            }

            is Scores -> {
                _state.update { it.copy(results = msg.results, scoring = false) }
            }
            // Прочие сообщения игнорируем.
            else -> Unit
        }
    }

    /**
     * Захват микрофона → UDP-голос + PitchTracker → скорер. Ошибки отправки UDP глотаем.
     */
    private fun startVoice(udp: DatagramSocket, target: InetSocketAddress, auth: VoiceAuth) {
        // Reused for every packet; encode writes into it and the whole 972 bytes are sent each
        // time.
        val buf = ByteArray(PartyConst.VOICE_PACKET_BYTES)  // 972 B — одна дейтаграмма
        var seq = 0
        var lastUiMs = 0L
        audioSource.start { pcm, captureMs, voiced, level ->
            lastLevel = level
            // Уровень приходит с каждым кадром — в UI отдаём не чаще LEVEL_UI_PERIOD_MS.
            val now = nowMs()
            // lastUiMs starts at 0, so the first frame always updates the UI level.
            if (now - lastUiMs >= LEVEL_UI_PERIOD_MS) {
                lastUiMs = now
                _state.update { it.copy(micLevel = level) }
            }
            // Скорер получает каждый кадр, независимо от voiced.
            scorer.onFrame(now, voiced)
            // PitchTracker отдаёт высоту тона не на каждом кадре.
            pitch.push(pcm)?.let { f -> scorer.onPitch(now, f, pitch.stepMs) }
            if (voiced && !_state.value.muted) {
                val id = _state.value.singerId
                // singerId 0 or below means no Welcome id yet, so nothing is sent; a failed encode
                // also skips the send and leaves seq unchanged.
                if (id > 0 && VoicePacket.encode(id, seq, captureMs, pcm, buf, auth)) {
                    // The sequence number wraps at 16 bits: 65535 is followed by 0.
                    seq = (seq + 1) and 0xFFFF
                    // Ошибка отправки не прерывает захват.
                    runCatching { udp.send(DatagramPacket(buf, buf.size, target)) }
                }
            }
        }
    }
}
