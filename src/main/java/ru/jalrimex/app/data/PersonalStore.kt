/*
 * Holds favorites, play history, singing records and the day streak as one PersonalData value in a
 * StateFlow, and mirrors each change to a JSON file. init must run first, because before it
 * persist returns early and changes stay in memory only. Every mutator goes through update, while
 * the read helpers rank a caller-supplied track list.
 */
package ru.jalrimex.app.data

import android.content.Context
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Персональные данные пользователя (избранное, история, рекорды, страйк) в private-storage приложения.
 * in-memory StateFlow — мгновенный UI, on-disk JSON — persistence.
 */
object PersonalStore {
  /**
   * Unknown keys in the saved file are skipped, and fields still at their default values are
   * written out too.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  private var dir: File? = null
  private val _data = MutableStateFlow(PersonalData())
  val data: StateFlow<PersonalData> = _data.asStateFlow()

  /** Загрузка из filesDir. Идемпотентно — повторные вызовы ничего не делают. */
  fun init(context: Context) {
    // The check runs once without the lock and again inside it, so a second caller racing the
    // first does not load twice.
    if (dir != null) return
    synchronized(this) {
      if (dir != null) return
      val d = File(context.applicationContext.filesDir, "personal")
      d.mkdirs()
      dir = d
      // A missing file gives defaults, and so does any read or parse failure.
      val loaded = runCatching {
        val f = file()
        if (f.isFile) json.decodeFromString(PersonalData.serializer(), f.readText()) else PersonalData()
      }.getOrDefault(PersonalData())
      _data.value = loaded
    }
  }

  fun isFavorite(track: Track): Boolean {
    return track.songKey in _data.value.favorites
  }

  fun toggleFavorite(track: Track) {
    val k = track.songKey
    update { it.copy(favorites = if (k in it.favorites) it.favorites - k else it.favorites + k) }
  }

  /** Засчитывает воспроизведение трека — счётчик + last-ms. */
  fun notePlayed(track: Track, nowMs: Long) {
    val k = track.songKey
    update {
      val old = it.history[k] ?: PlayStat()
      it.copy(history = it.history + (k to PlayStat(old.count + 1, nowMs)))
    }
  }

  fun recent(all: List<Track>, limit: Int = 50): List<Track> {
    val h = _data.value.history
    return all
      .filter { it.songKey in h }
      .sortedByDescending { h[it.songKey]?.lastMs ?: 0L }
      .take(limit)
  }

  /**
   * Only tracks played at least twice qualify, and among equal counts the more recently played
   * track comes first.
   */
  fun often(all: List<Track>, limit: Int = 50): List<Track> {
    val h = _data.value.history
    return all
      .filter { (h[it.songKey]?.count ?: 0) >= 2 }
      .sortedWith(compareByDescending<Track> { h[it.songKey]?.count ?: 0 }
        .thenByDescending { h[it.songKey]?.lastMs ?: 0L })
      .take(limit)
  }

  /** Записывает результат пения трека + обновляет стрик по [epochDay]. */
  fun noteScore(track: Track, score: Int, mode: String, nowMs: Long, epochDay: Long) {
    val k = track.songKey
    update {
      val old = it.records[k] ?: SingRecord()
      // A tie with the old best still replaces mode: best 80 in mode a, then 80 in mode b, stores
      // b.
      val rec = SingRecord(
        best = max(old.best, score),
        mode = if (score >= old.best) mode else old.mode,
        dateMs = nowMs,
        plays = old.plays + 1,
      )
      // With lastSungDay 100 and streak 3, day 100 keeps 3, day 101 gives 4, and day 103 or any
      // earlier day resets to 1.
      val streak = when (epochDay - it.lastSungDay) {
        0L -> max(it.streak, 1)
        1L -> it.streak + 1
        else -> 1
      }
      it.copy(records = it.records + (k to rec), lastSungDay = epochDay, streak = streak)
    }
  }

  /** Рекорд по треку или null. */
  fun recordFor(track: Track): SingRecord? {
    return _data.value.records[track.songKey]
  }

  /**
   * Memory is updated before the write, so collectors see the change even if persisting fails.
   */
  private fun update(transform: (PersonalData) -> PersonalData) {
    val next = transform(_data.value)
    _data.value = next
    persist(next)
  }

  private fun file(): File = File(requireNotNull(dir), "personal.json")

  private fun persist(d: PersonalData) {
    if (dir == null) return
    runCatching {
      val tmp = File(requireNotNull(dir), "personal.json.tmp")
      tmp.writeText(json.encodeToString(PersonalData.serializer(), d))
      // When the rename fails, the temp file's text is copied over the target and the temp file is
      // removed.
      if (!tmp.renameTo(file())) {
        file().writeText(tmp.readText())
        tmp.delete()
      }
    }
  }
}
