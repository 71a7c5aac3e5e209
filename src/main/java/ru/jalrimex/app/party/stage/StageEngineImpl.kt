/*
 * Runs the host side of a party session. It is a TCP server that admits guests after a JSONL
 * handshake, which checks the protocol version and a per-session token, and a UDP socket whose
 * accepted voice frames go to the voice sink. start opens both sockets and launches the accept and
 * UDP loops. Each admitted guest then gets a blocking read loop plus a writer coroutine that
 * drains a bounded outbox. Singer slots, host identity, gains and scores live in maps guarded by
 * one monitor. The UI phase goes from WAITING to LOBBY to PLAYING, and then to RESULTS once scores
 * arrive or time out.
 */
package ru.jalrimex.app.party.stage

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom

import kotlin.random.asKotlinRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import ru.jalrimex.app.party.proto.Bye
import ru.jalrimex.app.party.proto.Denied
import ru.jalrimex.app.party.proto.Gain
import ru.jalrimex.app.party.proto.Hello
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.party.proto.Jsonl
import ru.jalrimex.app.party.proto.LoadSong
import ru.jalrimex.app.party.proto.MicState
import ru.jalrimex.app.party.proto.PartyConst
import ru.jalrimex.app.party.proto.PartyMsg
import ru.jalrimex.app.party.proto.Pause
import ru.jalrimex.app.party.proto.Play
import ru.jalrimex.app.party.proto.PlayState
import ru.jalrimex.app.party.proto.ScoreReport
import ru.jalrimex.app.party.proto.Scores
import ru.jalrimex.app.party.proto.Seek
import ru.jalrimex.app.party.proto.SingerInfo
import ru.jalrimex.app.party.proto.SingerScore
import ru.jalrimex.app.party.proto.Singers
import ru.jalrimex.app.party.proto.SongEnded
import ru.jalrimex.app.party.proto.SongLoaded
import ru.jalrimex.app.party.proto.StageEngine
import ru.jalrimex.app.party.proto.StagePhase
import ru.jalrimex.app.party.proto.StagePlayerControl
import ru.jalrimex.app.party.proto.StageSong
import ru.jalrimex.app.party.proto.StageUiState
import ru.jalrimex.app.party.proto.VoiceAuth
import ru.jalrimex.app.party.proto.VoicePacket
import ru.jalrimex.app.party.proto.VoiceSink
import ru.jalrimex.app.party.proto.Welcome
import ru.jalrimex.app.party.proto.scoreTitle

/**
 * Сцена вечеринки: принимает гостей по TCP (JSONL-сообщения, вход по `Hello.token`),
 * голос гостей идёт по UDP в [VoiceSink]. До четырёх певцов; хост — первый вошедший.
 */
class StageEngineImpl(
    private val roomName: String = "Лирой",
    private val clientTimeoutMs: Long = PartyConst.CLIENT_TIMEOUT_MS,
    private val scoresTimeoutMs: Long = PartyConst.SCORES_TIMEOUT_MS,
    /** Если true, при уходе хоста роль не передаётся оставшимся гостям. */
    private val locallyControlled: Boolean = false,
) : StageEngine {

    /** Монитор для учёта певцов, хоста и скоров. */
    private val lock = Any()
    /**
     * Reserves a singer slot per deviceId. The reservation outlives the connection, so a
     * reconnecting device gets its old slot back unless the reservation was evicted or removed.
     */
    private val deviceToSinger = HashMap<String, Int>()
    /**
     * Live connections keyed by slot; a slot reserved in deviceToSinger but absent here is an
     * offline reservation.
     */
    private val clients = HashMap<Int, ClientConn>()
    /**
     * Per-slot gain clamped to 0..1; a missing entry is treated as 1f, and the entry is dropped
     * when a slot is handed to a new device.
     */
    private val gains = HashMap<Int, Float>()
    /**
     * Scores for the current song, clamped to 0..100 and cleared by startSong.
     */
    private val scores = HashMap<Int, Int>()
    /**
     * Name captured when the score arrives, so a singer who leaves before results still appears
     * under it.
     */
    private val scoreNames = HashMap<Int, String>()
    /**
     * Timer that forces results after scoresTimeoutMs; it is cancelled when results finish,
     * playback fails or a new song starts.
     */
    private var scoresDeadline: Job? = null
    /**
     * True only between song end and results; it makes finishScoresLocked run at most once per
     * song.
     */
    private var collectingScores = false
    /** Хост определяется по `deviceId`, а не по singerId. */
    @Volatile private var hostDeviceId: String? = null
    /**
     * Set when the host leaves with no heir while locallyControlled is false; it is mirrored into
     * state.hostLost and cleared by the next registration, since that device becomes host.
     */
    private var hostLostFlag = false

    /**
     * Gets accepted voice frames and notices of departed singers; calls go through ?., so nothing
     * happens while it is unset.
     */
    override var voiceSink: VoiceSink? = null
    /**
     * Driven by host messages and startSong; unset means the commands are skipped.
     */
    override var playerControl: StagePlayerControl? = null

    private val _state = MutableStateFlow(StageUiState(roomName = roomName))
    override val state: StateFlow<StageUiState> = _state

    /**
     * Regenerated by every start. Hello must carry it and UDP frames are checked against it, so
     * guests of an earlier session are refused.
     */
    @Volatile private var token: String = ""
    /**
     * The port actually bound; with a requested port of 0 the OS picks one, and UDP binds the same
     * number.
     */
    var actualPort: Int = 0
        private set

    /**
     * Set together with the two sockets under lock in start and cleared in stop.
     */
    private var scope: CoroutineScope? = null
    private var serverSocket: ServerSocket? = null
    private var udpSocket: DatagramSocket? = null

    private class ClientConn(
        val deviceId: String,
        val singerId: Int,
        val socket: Socket,
        val writer: Writer,
        val name: String,
    ) {
        /**
         * Bounded to 64 messages. Broadcasts use trySend, so a slow client fills its own queue
         * instead of blocking the monitor; closing it ends writerPump.
         */
        val outbox = Channel<PartyMsg>(64)
        var writerJob: Job? = null
        /**
         * Written from the read loop under lock and read by udpLoop and singer snapshots.
         */
        @Volatile var muted = false
        @Volatile var level = 0f
    }

    /**
     * Сокеты открываются синхронно; accept- и UDP-петли работают в [scope].
     */
    override fun start(advertisedHost: String, port: Int) {
        // Tears down any previous session first, so repeated start never leaks sockets, clients or
        // a scope.
        stop()
        // SupervisorJob keeps one failing client coroutine from cancelling the loops or other
        // clients.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        token = randomToken()
        // If the port is busy this throws before anything is stored, leaving the engine stopped.
        val server = ServerSocket(port)
        actualPort = server.localPort
        val udp = try {
            // UDP shares the TCP port number, so the join URI carries one port for both.
            DatagramSocket(actualPort)
        } catch (e: IOException) {
            runCatching { server.close() } // иначе accept-сокет течёт
            throw e
        }
        synchronized(lock) {
            this.scope = scope
            serverSocket = server
            udpSocket = udp
        }
        // The URI uses the advertised host rather than the bound address, plus the fresh token.
        _state.value = StageUiState(
            phase = StagePhase.WAITING,
            roomName = roomName,
            joinUri = JoinInfo(advertisedHost, actualPort, token, roomName).toUri(),
        )
        scope.launch { acceptLoop(server) }
        scope.launch { udpLoop(udp) }
    }

    override fun stop() {
        synchronized(lock) {
            // Cancelling does not unblock accept or receive; closing the sockets makes them throw,
            // which ends both loops.
            scope?.cancel(); scope = null
            runCatching { serverSocket?.close() }; runCatching { udpSocket?.close() }
            serverSocket = null; udpSocket = null
            // Clients are cleared here, so when their read loops later reach disconnect, the
            // identity check fails and only their own socket is closed.
            clients.values.forEach { it.outbox.close(); runCatching { it.socket.close() } }
            clients.clear(); deviceToSinger.clear(); gains.clear(); scores.clear(); scoreNames.clear()
            scoresDeadline = null; collectingScores = false; hostDeviceId = null; hostLostFlag = false
        }
        _state.value = StageUiState(roomName = roomName)
    }

    override fun onPlayerPosition(posMs: Long, playing: Boolean) {
        _state.update { it.copy(posMs = posMs, playing = playing) }
        val now = System.currentTimeMillis()
        // Local state is updated on every call, but PlayState goes to guests at most once per
        // PLAYSTATE_PERIOD_MS. For example, calls every 100 ms with a 1000 ms period send every
        // tenth one.
        if (now - lastPlayState >= PartyConst.PLAYSTATE_PERIOD_MS) {
            lastPlayState = now
            synchronized(lock) { broadcastLocked(PlayState(posMs, playing)) }
        }
    }

    override fun onPlaybackFailed(reason: String) {
        println("JalrimexStage: playback failed: $reason")
        synchronized(lock) {
            // A failed song cancels score collection and its timer, tells guests it ended, and
            // returns to LOBBY or WAITING without RESULTS.
            collectingScores = false; scoresDeadline?.cancel()
            broadcastLocked(SongEnded)
            val phase = if (clients.isEmpty()) StagePhase.WAITING else StagePhase.LOBBY
            _state.update { it.copy(phase = phase, playing = false, scoring = false) }
        }
    }

    override fun onPlaybackEnded() {
        synchronized(lock) {
            // Only an end reached while PLAYING with a loaded song opens score collection.
            if (_state.value.song == null || _state.value.phase != StagePhase.PLAYING) return
            // Повторный конец песни не открывает сбор скоров заново.
            if (collectingScores || _state.value.phase == StagePhase.RESULTS) return
            collectingScores = true
            _state.update { it.copy(playing = false, scoring = true) }
            broadcastLocked(SongEnded)
            // With no scope (engine stopped) no deadline is set.
            scoresDeadline = scope?.launch {
                delay(scoresTimeoutMs)
                // finishScoresLocked returns early if a last report already finished collection,
                // so the timer racing it is harmless.
                synchronized(lock) { finishScoresLocked() }
            }
            // If every connected singer already reported, results come at once. With no guests
            // connected, only the deadline ends collection.
            maybeFinishScoresLocked() // уже все — сразу
        }
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            // Once stop closes the server, accept throws and the loop ends.
            val socket = try { server.accept() } catch (_: IOException) { return }
            scope?.launch { handleClient(socket) }
        }
    }

    private fun handleClient(socket: Socket) {
        val reader: BufferedReader
        val writer: Writer
        try {
            // The 5 s read timeout bounds the wait for Hello; it is widened after admission.
            socket.tcpNoDelay = true; socket.soTimeout = HELLO_TIMEOUT_MS
            reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            writer = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
        } catch (_: IOException) { runCatching { socket.close() }; return }

        // A first message that is missing, unparseable or not Hello closes the connection without
        // a reply.
        val hello = runCatching { Jsonl.readMsg(reader) }.getOrNull() as? Hello
        if (hello == null) { runCatching { socket.close() }; return }
        // Version is checked before token, so a wrong-version client is told BAD_VERSION even with
        // a bad token.
        val denied = when {
            hello.v != PartyConst.PROTO_VERSION -> Denied.BAD_VERSION
            hello.token != token -> Denied.BAD_TOKEN
            else -> null
        }
        if (denied != null) {
            runCatching { Jsonl.writeMsg(writer, Denied(denied)) }
            runCatching { socket.close() }; return
        }

        // null means stopped or all slots held by live connections or the host's reservation; both
        // are reported as ROOM_FULL.
        val conn = synchronized(lock) { registerLocked(hello, socket, writer) }
            ?: run {
                runCatching { Jsonl.writeMsg(writer, Denied(Denied.ROOM_FULL)) }
                runCatching { socket.close() }; return
            }
        // A client silent for clientTimeoutMs gets a SocketTimeoutException, which is an
        // IOException, and is disconnected.
        runCatching { socket.soTimeout = clientTimeoutMs.toInt() }
        readLoop(conn, reader)
    }

    /**
     * Только под [lock]. Освобождает бронь первого певца, который сейчас не в сети и не хост;
     * возвращает его слот.
     */
    private fun evictOfflineReservationLocked(): Int? {
        // Picks the first matching entry in HashMap order, so which offline guest loses its slot
        // is unspecified.
        val victim = deviceToSinger.entries.firstOrNull { (d, id) ->
            id !in clients && d != hostDeviceId
        } ?: return null
        deviceToSinger.remove(victim.key)
        return victim.value
    }

    /**
     * Только под [lock]. При reconnect тем же deviceId певец получает тот же singerId,
     * иначе — первый свободный из четырёх слотов или слот офлайн-брони.
     */
    private fun registerLocked(hello: Hello, socket: Socket, writer: Writer): ClientConn? {
        // After stop, scope is null and registration is refused.
        val scope = scope ?: return null
        // Example with four slots: A→1, B→2 offline, C→3, D→4, and new device E arrives. No number
        // is free, so B's reservation is evicted and E gets 2 with its gain reset. A reconnect by
        // B beforehand would have kept slot 2 and its gain.
        val singerId = deviceToSinger[hello.deviceId]
            ?: ((1..PartyConst.MAX_SINGERS).firstOrNull { it !in deviceToSinger.values }
                ?: evictOfflineReservationLocked()
                ?: return null)
                .also { deviceToSinger[hello.deviceId] = it; gains.remove(it) }
        // After the host is cleared, whoever registers next becomes host.
        if (hostDeviceId == null) hostDeviceId = hello.deviceId // первый вошедший — хост
        // reconnect того же слота: закрыть старый коннект
        clients.remove(singerId)?.also { it.outbox.close(); runCatching { it.socket.close() } }

        val conn = ClientConn(hello.deviceId, singerId, socket, writer,
            hello.name.take(64).ifBlank { "Певец $singerId" })
        clients[singerId] = conn
        // The pump starts before Welcome is queued; messages wait in the channel until it drains
        // them, keeping their order.
        conn.writerJob = scope.launch { writerPump(conn) }

        conn.outbox.trySend(Welcome(singerId, isHostLocked(conn), roomName,
            snapshotSingersLocked(), gains[singerId] ?: 1f))
        val cur = _state.value
        // A late joiner gets the current song only while playing or while scores are being
        // collected.
        val song = cur.song?.takeIf { cur.phase == StagePhase.PLAYING || cur.scoring }
        if (song != null) {
            conn.outbox.trySend(SongLoaded(song.title, song.artist, song.durationMs,
                song.doc?.lines?.isNotEmpty() == true, song.doc))
            conn.outbox.trySend(PlayState(cur.posMs, cur.playing))
        }
        // Позже вошедшему — итоги последней песни.
        val results = _state.value.results
        if (results.isNotEmpty()) conn.outbox.trySend(Scores(results))

        if (isHostLocked(conn) && hostLostFlag) hostLostFlag = false
        // The first registration moves WAITING to LOBBY; any other phase is kept.
        val phase = if (_state.value.phase == StagePhase.WAITING) StagePhase.LOBBY else _state.value.phase
        _state.update { it.copy(phase = phase, hostLost = hostLostFlag) }
        broadcastSingersLocked(force = true)
        return conn
    }

    private suspend fun writerPump(conn: ClientConn) {
        // The loop ends when the outbox is closed. A write failure closes the socket, which makes
        // readLoop fail and disconnect.
        try { for (msg in conn.outbox) Jsonl.writeMsg(conn.writer, msg) }
        catch (_: IOException) { runCatching { conn.socket.close() } }
    }

    private fun readLoop(conn: ClientConn, reader: BufferedReader) {
        try {
            while (true) {
                // End of stream (null) and Bye both return normally; finally still runs
                // disconnect.
                val msg = Jsonl.readMsg(reader) ?: return
                if (msg is Bye) return
                handle(conn, msg)
            }
        } catch (e: IOException) {
            println("JalrimexStage: client drop: ${e.javaClass.simpleName}: ${e.message}")
        } finally { disconnect(conn) }
    }

    private fun handle(conn: ClientConn, msg: PartyMsg) {
        // Песней и плеером управляет только хост; гость — своим микрофоном, громкостью и скором.
        when (msg) {
            is MicState -> synchronized(lock) {
                // force=false throttles level updates to guests while local state still sees each
                // one.
                conn.muted = msg.muted; conn.level = msg.level.coerceIn(0f, 1f)
                broadcastSingersLocked(force = false)
            }
            is LoadSong -> if (isHostLocked(conn)) handleLoadSong(msg)
            Play -> if (isHostLocked(conn)) {
                synchronized(lock) {
                    playerControl?.play()
                    // Play is passed on regardless, but the phase becomes PLAYING only with a
                    // loaded song.
                    if (_state.value.song != null) _state.update { it.copy(phase = StagePhase.PLAYING) }
                }
            }
            Pause -> if (isHostLocked(conn)) playerControl?.pause()
            is Seek -> if (isHostLocked(conn)) playerControl?.seekTo(msg.posMs)
            is Gain -> if (isHostLocked(conn) || msg.singerId == conn.singerId) {
                synchronized(lock) {
                    val value = msg.value.coerceIn(0f, 1f)
                    gains[msg.singerId] = value
                    broadcastLocked(Gain(msg.singerId, value))
                }
            }
            is ScoreReport -> synchronized(lock) {
                // A later report from the same slot overwrites the earlier one.
                scores[conn.singerId] = msg.score.coerceIn(0, 100); scoreNames[conn.singerId] = conn.name
                maybeFinishScoresLocked()
            }
            else -> {}
        }
    }

    override fun loadSongLocal(song: StageSong) = startSong(song)

    /**
     * Title and artist are cut to 200 characters; other fields pass through unchanged.
     */
    private fun handleLoadSong(msg: LoadSong) = startSong(StageSong(
        title = msg.title.take(200), artist = msg.artist.take(200), durationMs = msg.durationMs,
        doc = msg.doc, trackUrl = msg.trackUrl, artJpegB64 = msg.artJpegB64))

    /** Общий путь для песни от хоста и для [loadSongLocal]. */
    private fun startSong(song: StageSong) {
        synchronized(lock) {
            // Новая песня закрывает прошлый сбор скоров вместе с его таймаутом.
            scores.clear(); scoreNames.clear(); scoresDeadline?.cancel(); collectingScores = false
            playerControl?.load(song); playerControl?.play()
            // Clears the previous results so late joiners do not receive stale scores.
            _state.update { it.copy(phase = StagePhase.PLAYING, song = song, results = emptyList(), scoring = false) }
            broadcastLocked(SongLoaded(song.title, song.artist, song.durationMs,
                song.doc?.lines?.isNotEmpty() == true, song.doc))
        }
    }

    private fun disconnect(conn: ClientConn) {
        synchronized(lock) {
            // Identity comparison distinguishes a replaced connection from the current one for the
            // same slot.
            if (clients[conn.singerId] !== conn) {
                // слот уже занят новым подключением того же певца — трогаем только свой сокет
                runCatching { conn.socket.close() }
                return
            }
            clients.remove(conn.singerId); conn.outbox.close(); runCatching { conn.socket.close() }
            if (conn.deviceId == hostDeviceId) {
                // ушёл хост: его бронь снимается, хостом становится певец с наименьшим слотом
                deviceToSinger.remove(conn.deviceId)
                // Lowest live slot inherits; with slots 2 and 3 left, slot 2's device becomes
                // host.
                val heir = clients.values.minByOrNull { it.singerId }
                // With locallyControlled no remaining guest inherits, but the next device to
                // register becomes host through registerLocked.
                if (locallyControlled) hostDeviceId = null
                else if (heir != null) hostDeviceId = heir.deviceId
                else { hostDeviceId = null; hostLostFlag = true; playerControl?.pause() }
            }
            voiceSink?.onSingerGone(conn.singerId)
            // A departure may complete collection: with three singers, two reported and the third
            // leaving, results come now.
            maybeFinishScoresLocked()
            // Only an empty LOBBY falls back to WAITING; PLAYING and RESULTS are kept.
            val phase = if (clients.isEmpty() && _state.value.phase == StagePhase.LOBBY)
                StagePhase.WAITING else _state.value.phase
            _state.update { it.copy(phase = phase, hostLost = hostLostFlag) }
            broadcastSingersLocked(force = true)
        }
    }

    private fun maybeFinishScoresLocked() {
        // Every connected slot must have a score; scores left by departed singers do not block it.
        if (collectingScores && clients.isNotEmpty() && clients.keys.all { it in scores }) {
            finishScoresLocked()
        }
    }

    private fun finishScoresLocked() {
        if (!collectingScores) return
        collectingScores = false; scoresDeadline?.cancel()
        // Covers connected and reported slots. The stable sort puts reported before unreported and
        // higher before lower, with ties in slot order. For example, 1→80, 2 none, 3→95 gives 3,
        // 1, 2.
        val results = (clients.keys + scores.keys).toSortedSet().map { id ->
            val v = scores[id]
            // Name taken at report time first, then the live connection's name, then a default.
            SingerScore(id, scoreNames[id] ?: clients[id]?.name ?: "Певец $id",
                v, if (v != null) scoreTitle(v) else "")
        }.sortedWith(compareByDescending<SingerScore> { it.score != null }.thenByDescending { it.score ?: 0 })
        broadcastLocked(Scores(results))
        _state.update { it.copy(phase = StagePhase.RESULTS, results = results, scoring = false) }
    }

    private fun udpLoop(sock: DatagramSocket) {
        // receive truncates datagrams longer than this buffer.
        val packetBuf = ByteArray(PartyConst.VOICE_PACKET_BYTES)
        val packet = DatagramPacket(packetBuf, packetBuf.size)
        val auth = VoiceAuth(token)
        while (!sock.isClosed) {
            // receive shrinks length to the last datagram, so it is reset before each receive.
            packet.length = packetBuf.size
            try { sock.receive(packet) } catch (_: IOException) { return }
            // Frames that decode rejects with null are dropped.
            val frame = VoicePacket.decode(packetBuf, packet.length, auth) ?: continue
            // Only a connected, unmuted slot's frames are forwarded; the sink is called outside
            // the monitor.
            val (ok, gain) = synchronized(lock) {
                (clients[frame.singerId]?.muted == false) to (gains[frame.singerId] ?: 1f)
            }
            if (ok) voiceSink?.onFrame(frame.singerId, frame.seq, frame.pcm, gain)
        }
    }

    @Volatile private var lastPlayState = 0L
    /**
     * Только под [lock]. Без ожидания: сообщение кладётся в очередь клиента через trySend.
     * SongLoaded и Scores критичны — клиент, не принявший их, закрывается; остальное можно
     * пропустить.
     */
    private fun broadcastLocked(msg: PartyMsg) {
        // Only SongLoaded and Scores count as critical; a full queue silently drops any other
        // message for that client.
        val critical = msg is SongLoaded || msg is Scores
        val dead = ArrayList<ClientConn>()
        clients.values.forEach { c ->
            val r = c.outbox.trySend(msg)
            if (r.isSuccess) return@forEach
            if (critical) dead.add(c)
        }
        // Closing a dead client's socket makes its read loop end and run disconnect, so the map is
        // not changed during the iteration above.
        dead.forEach { it.outbox.close(); runCatching { it.socket.close() } }
    }

    @Volatile private var lastSingersBroadcast = 0L
    /** Под [lock]. Публикуем снимок в state СРАЗУ, шлём по сети не чаще ~2/с (mic-level VU). */
    private fun broadcastSingersLocked(force: Boolean) {
        val snap = snapshotSingersLocked()
        _state.update { it.copy(singers = snap) }
        val now = System.currentTimeMillis()
        // With the 500 ms throttle, unforced calls at 0, 200, 400 and 600 ms send at 0 and 600.
        if (!force && now - lastSingersBroadcast < SINGERS_THROTTLE_MS) return
        lastSingersBroadcast = now
        broadcastLocked(Singers(snap))
    }

    /**
     * Host is matched by device, so a host reconnecting to its slot stays host.
     */
    private fun isHostLocked(conn: ClientConn): Boolean = conn.deviceId == hostDeviceId

    private fun snapshotSingersLocked() = clients.values.sortedBy { it.singerId }.map {
        SingerInfo(it.singerId, it.name, isHostLocked(it), it.muted, it.level)
    }

    private fun randomToken(): String {
        // Eight characters drawn with SecureRandom from a 36-character alphabet.
        val random = SecureRandom().asKotlinRandom()
        return (1..8).map { TOKEN_CHARS.random(random) }.joinToString("")
    }

    private companion object {
        const val HELLO_TIMEOUT_MS = 5_000
        const val SINGERS_THROTTLE_MS = 500L
        const val TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
    }
}
