package ru.jalrimex.app.party

import java.net.Socket
import kotlin.concurrent.thread
import ru.jalrimex.app.party.proto.AudioSource
import ru.jalrimex.app.party.proto.Hello
import ru.jalrimex.app.party.proto.JoinInfo
import ru.jalrimex.app.party.proto.Jsonl
import ru.jalrimex.app.party.proto.PartyMsg
import ru.jalrimex.app.party.proto.StagePlayerControl
import ru.jalrimex.app.party.proto.StageSong
import ru.jalrimex.app.party.proto.VoiceSink
import ru.jalrimex.app.party.stage.StageEngineImpl

/** Polls [cond] until it holds or [ms] pass. */
fun waitFor(ms: Long = 5_000, cond: () -> Boolean): Boolean {
    // Wall-time deadline, polled every 10 ms, with a last check after it passes.
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { if (cond()) return true; Thread.sleep(10) }
    return cond()
}

/** A microphone that gives a voiced 10 ms frame of [level] every 10 ms. */
class ToneMic(private val level: Float = 0.5f) : AudioSource {
    /**
     * Volatile so stop() from another thread ends the loop.
     */
    @Volatile private var on = false
    override fun start(onFrame: (ByteArray, Long, Boolean, Float) -> Unit) {
        on = true
        // 960 bytes are 480 16-bit samples. The timestamp advances 10 ms per frame. The daemon
        // thread never keeps the JVM alive.
        thread(isDaemon = true) { var t = 0L; while (on) { onFrame(ByteArray(960) { (it % 7).toByte() }, t, true, level); t += 10; Thread.sleep(10) } }
    }
    override fun stop() { on = false }
}

/** The stage's player and voice out, as a log of what the stage asked for. */
class StageLog : StagePlayerControl, VoiceSink {
    /**
     * The stage calls in from its own threads while the test reads, hence a copy-on-write list.
     */
    val calls = java.util.concurrent.CopyOnWriteArrayList<String>()
    @Volatile var frames = 0
    override fun load(song: StageSong) { calls += "load ${song.trackUrl}" }
    override fun play() { calls += "play" }
    override fun pause() { calls += "pause" }
    override fun seekTo(posMs: Long) { calls += "seek $posMs" }
    override fun onFrame(singerId: Int, seq: Int, pcm: ByteArray, gain: Float) { frames++ }
    override fun onSingerGone(singerId: Int) { calls += "gone $singerId" }
    override fun release() {}
}

/** A stage on a free loopback port with [log] as its player and voice out. */
fun startStage(log: StageLog = StageLog(), engine: StageEngineImpl = StageEngineImpl()): Pair<StageEngineImpl, JoinInfo> {
    engine.playerControl = log; engine.voiceSink = log
    // Port 0 takes any free port; joinUri then carries the real one.
    engine.start("127.0.0.1", 0)
    // A join link the engine made must parse; a null fails here.
    return engine to JoinInfo.parse(engine.state.value.joinUri)!!
}

/** A bare protocol client: says Hello and reads the stage's messages. */
class Guest(join: JoinInfo, device: String, token: String = join.token) {
    /**
     * The 5 s read timeout makes read() throw instead of hanging on a silent stage.
     */
    private val s = Socket(join.host, join.port).apply { soTimeout = 5_000 }
    private val r = s.getInputStream().bufferedReader()
    private val w = s.getOutputStream().writer()
    /**
     * Hello goes out on construction; pass another token to test refusals.
     */
    init { send(Hello(token = token, deviceId = device, name = device)) }
    fun send(m: PartyMsg) = Jsonl.writeMsg(w, m)
    /** The next message of type [T], skipping others. */
    inline fun <reified T : PartyMsg> next(): T { while (true) { val m = read(); if (m is T) return m } }
    /**
     * readMsg returns null at end of stream, which is turned into a failure.
     */
    fun read(): PartyMsg = Jsonl.readMsg(r) ?: error("stage closed the connection")
    fun close() = s.close()
}
