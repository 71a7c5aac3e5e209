package ru.jalrimex.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.jalrimex.app.net.JalrimexApi
import ru.jalrimex.app.work.AlignWorker

/**
 * Тексты песен: кэш документов с сервера, свой текст пользователя, смещения и языки выравнивания
 * (JSON-файлы в filesDir/lyrics), состояние экрана по каждому треку и запуск выравнивания.
 * Всё хранится по lyricsKey трека. Свой текст показывается, пока новый документ с сервера
 * (перевод, выравнивание, повторная загрузка) не заменит его.
 */
object LyricsRepo {
    /**
     * Fields not in the data classes are skipped instead of failing a load. encodeDefaults writes
     * every field to the files.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val docsSer = MapSerializer(String.serializer(), LyricsDoc.serializer())
    private val textSer = MapSerializer(String.serializer(), String.serializer())
    private val longSer = MapSerializer(String.serializer(), Long.serializer())

    /**
     * dir also serves as the init flag, and save() writes nothing while it is null.
     */
    private var dir: File? = null
    private var appContext: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val docs = ConcurrentHashMap<String, LyricsDoc>()
    private val manual = ConcurrentHashMap<String, String>()
    private val langs = ConcurrentHashMap<String, String>()
    private val _offsets = MutableStateFlow<Map<String, Long>>(emptyMap())
    /** Смещение таймлайна текста, мс, по lyricsKey. */
    val offsets: StateFlow<Map<String, Long>> = _offsets.asStateFlow()

    // Состояние загрузки по ключу и поверх него — этап выравнивания.
    private val states = MutableStateFlow<Map<String, LyricsState>>(emptyMap())
    private val aligning = MutableStateFlow<Map<String, LyricsState.Aligning>>(emptyMap())
    private val fetching = ConcurrentHashMap.newKeySet<String>()
    // Треки по ключу — чтобы notifyAlignDone знал исполнителя и название.
    private val known = ConcurrentHashMap<String, Track>()

    /** Загрузка из filesDir. Идемпотентно — повторные вызовы ничего не делают. */
    fun init(context: Context) {
        // The check without the lock is the fast path. It is repeated inside because two callers
        // can both pass the first test.
        if (dir != null) return
        synchronized(this) {
            if (dir != null) return
            appContext = context.applicationContext
            val d = File(context.applicationContext.filesDir, "lyrics")
            d.mkdirs()
            docs.putAll(load(d, "docs.json", docsSer))
            manual.putAll(load(d, "manual.json", textSer))
            langs.putAll(load(d, "langs.json", textSer))
            _offsets.value = load(d, "offsets.json", longSer)
            // Assigned last, so saves made before the files are read cannot overwrite them.
            dir = d
        }
    }

    /** Состояние текста трека: из кэша сразу, иначе — загрузка с сервера. */
    fun stateFor(track: Track): Flow<LyricsState> {
        val key = track.lyricsKey
        known[key] = track
        // An alignment stage overrides the loaded state. With neither present, the key shows
        // Loading.
        return combine(states, aligning) { s, a -> a[key] ?: s[key] ?: LyricsState.Loading }
            .distinctUntilChanged()
            .onStart {
                val doc = cachedDoc(track)
                if (doc != null) setState(key, LyricsState.Ready(doc))
                else scope.launch { fetch(track) }
            }
    }

    /** Документ из кэша (последний с сервера, иначе свой текст) или null. */
    fun cachedDoc(track: Track): LyricsDoc? {
        val key = track.lyricsKey
        // A server doc wins over manual text. Manual text that parses to level "none" counts as
        // absent.
        return docs[key] ?: manual[key]?.let { parseLyricsText(it) }?.takeIf { it.level != "none" }
    }

    /** Короткая метка для строки фонотеки; null — текста нет. */
    fun badgeFor(track: Track): String? {
        val doc = cachedDoc(track) ?: return null
        return when (syncTierOf(doc)) {
            SyncTier.PO_ZVUKAM -> "караоке"
            SyncTier.PO_STROKAM -> "по строкам"
            SyncTier.PRIMERNO -> "текст"
        }
    }

    /** Свой текст (или LRC). Пустой — ничего не сохраняет и возвращает false. */
    fun saveManualLyrics(track: Track, text: String): Boolean {
        // Rejected input is turned away before anything is written, so the previous text survives.
        val doc = parseLyricsText(text)
        if (doc.level == "none") return false
        val key = track.lyricsKey
        manual[key] = text
        // Dropping the server doc lets cachedDoc return the manual text until a later fetch stores
        // a new doc.
        docs.remove(key)
        saveDocs()
        save("manual.json", textSer, HashMap(manual))
        setState(key, LyricsState.Ready(doc))
        // Закончившееся выравнивание (ошибка) больше не закрывает сохранённый текст.
        aligning.update { m -> if (m[key]?.stage == AlignStage.ERROR || m[key]?.stage == AlignStage.DONE) m - key else m }
        return true
    }

    /** Загрузить текст с сервера заново. */
    suspend fun refresh(track: Track) {
        // Loading shows even when a doc is cached; on failure fetch puts the cached doc back.
        setState(track.lyricsKey, LyricsState.Loading)
        fetch(track)
    }

    /** Заново получить текст вместе с переводом; пока идёт — translating. */
    fun updateText(track: Track) {
        val key = track.lyricsKey
        known[key] = track
        // With nothing cached, the state is left as it is while the fetch runs.
        cachedDoc(track)?.let { setState(key, LyricsState.Ready(it, translating = true)) }
        scope.launch { fetch(track, translate = true) }
    }

    fun nudgeOffset(track: Track, deltaMs: Long) {
        val key = track.lyricsKey
        _offsets.update { m ->
            val v = (m[key] ?: 0L) + deltaMs
            // A total of exactly zero drops the key, so +200 then -200 removes it and the file
            // keeps only non-zero offsets.
            if (v == 0L) m - key else m + (key to v)
        }
        save("offsets.json", longSer, _offsets.value)
    }

    fun clearOffset(track: Track) {
        _offsets.update { it - track.lyricsKey }
        save("offsets.json", longSer, _offsets.value)
    }

    /** Язык выравнивания трека (null — авто). */
    fun alignLang(track: Track): String? = langs[track.lyricsKey]

    fun setAlignLang(track: Track, lang: String?) {
        // null removes the entry, which means automatic language.
        if (lang == null) langs.remove(track.lyricsKey) else langs[track.lyricsKey] = lang
        save("langs.json", textSer, HashMap(langs))
    }

    fun makeKaraoke(track: Track, lang: String?) = enqueueAlign(track, lang, force = false)

    fun reAlign(track: Track, lang: String?) = enqueueAlign(track, lang, force = true)

    private fun enqueueAlign(track: Track, lang: String?, force: Boolean) {
        val ctx = appContext ?: return
        known[track.lyricsKey] = track
        val req = OneTimeWorkRequestBuilder<AlignWorker>()
            .setInputData(
                workDataOf(
                    AlignWorker.KEY_ARTIST to track.artist,
                    AlignWorker.KEY_TITLE to track.title,
                    AlignWorker.KEY_DURATION_SEC to track.durationMs / 1000,
                    AlignWorker.KEY_PATH to track.path,
                    AlignWorker.KEY_LANGUAGE to lang,
                    AlignWorker.KEY_FORCE to force,
                )
            )
            .build()
        // REPLACE cancels an earlier request for the same key, so the latest language and force
        // win.
        WorkManager.getInstance(ctx).enqueueUniqueWork(workName(track.lyricsKey), ExistingWorkPolicy.REPLACE, req)
    }

    private fun workName(key: String) = "align:$key"

    fun cancelAlign(track: Track) {
        val key = track.lyricsKey
        appContext?.let { WorkManager.getInstance(it).cancelUniqueWork(workName(key)) }
        // Cleared locally at once, without waiting for WorkManager to report the cancellation.
        aligning.update { it - key }
    }

    /** Сбросить всё по треку (кэш, свой текст, смещение, выравнивание) и загрузить заново. */
    fun resetTrack(track: Track) {
        val key = track.lyricsKey
        cancelAlign(track)
        docs.remove(key)
        manual.remove(key)
        saveDocs()
        save("manual.json", textSer, HashMap(manual))
        clearOffset(track)
        setState(key, LyricsState.Loading)
        scope.launch { fetch(track) }
    }

    fun setAligning(key: String, stage: AlignStage, error: String? = null) {
        aligning.update { it + (key to LyricsState.Aligning(stage, error)) }
    }

    /** Выравнивание закончилось: забираем с сервера выровненный документ. */
    suspend fun notifyAlignDone(key: String) {
        // DONE keeps overriding the stored state during the fetch; removing it afterwards reveals
        // what was fetched.
        setAligning(key, AlignStage.DONE)
        // A track not seen in this process is rebuilt from its key.
        fetch(known[key] ?: trackFromKey(key))
        aligning.update { it - key }
    }

    /** Есть ли у устройства связь с интернетом. */
    fun isOnline(): Boolean {
        // No context before init, or no active network, both count as offline.
        val cm = appContext?.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Загрузка с сервера; сбой сети — None(offline) (если в кэше ничего нет). */
    internal suspend fun fetch(track: Track, translate: Boolean = false) {
        val key = track.lyricsKey
        // Одна загрузка на ключ за раз; запрос с переводом идёт отдельно от обычного.
        val fk = if (translate) "$key#tr" else key
        // A second call for the same fk returns at once without waiting; the fetch already running
        // sets the state.
        if (!fetching.add(fk)) return
        try {
            val doc = try {
                JalrimexApi.lyrics(track.artist, track.title, track.durationMs / 1000, translate)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never reported as offline.
                throw e
            } catch (e: Exception) {
                // A cached doc survives a network failure; None(offline) appears only when nothing
                // is cached.
                setState(key, cachedDoc(track)?.let { LyricsState.Ready(it) } ?: LyricsState.None(offline = true))
                return
            }
            // null means the server has no text, and the existing cache is kept.
            if (doc != null) {
                docs[key] = doc
                saveDocs()
            }
            // offline=false: the server was reached, but there is no text anywhere.
            setState(key, cachedDoc(track)?.let { LyricsState.Ready(it) } ?: LyricsState.None(offline = false))
        } finally {
            fetching.remove(fk)
        }
    }

    /** Ключ "artist|title|sec" → трек для запроса (когда сам трек в этом процессе не встречался). */
    private fun trackFromKey(key: String): Track {
        // Seconds come after the last '|' and artist before the first, so "a|b|c|215" gives artist
        // "a", title "b|c" and 215 s. Both stay lowercased, as in the key.
        val sec = key.substringAfterLast('|')
        val rest = key.substringBeforeLast('|')
        return Track(
            id = 0L, title = rest.substringAfter('|'), artist = rest.substringBefore('|'),
            durationMs = (sec.toLongOrNull() ?: 0L) * 1000, path = "", albumId = 0L
        )
    }

    private fun setState(key: String, s: LyricsState) {
        states.update { it + (key to s) }
    }

    private fun saveDocs() = save("docs.json", docsSer, HashMap(docs))

    // A missing or unreadable file yields an empty map instead of failing startup.
    private fun <V> load(d: File, name: String, ser: KSerializer<Map<String, V>>): Map<String, V> = runCatching {
        val f = File(d, name)
        if (f.isFile) json.decodeFromString(ser, f.readText()) else emptyMap()
    }.getOrDefault(emptyMap())

    /** Запись через временный файл; до init изменения остаются только в памяти. */
    @Synchronized
    private fun <V> save(name: String, ser: KSerializer<Map<String, V>>, value: Map<String, V>) {
        val d = dir ?: return
        // Write failures are dropped, and memory keeps the latest values.
        runCatching {
            // Saves are synchronized, so two writers never share this temp file.
            val tmp = File(d, "$name.tmp")
            tmp.writeText(json.encodeToString(ser, value))
            // renameTo can return false. The content is then copied over the target and the temp
            // file removed.
            if (!tmp.renameTo(File(d, name))) {
                File(d, name).writeText(tmp.readText())
                tmp.delete()
            }
        }
    }
}
