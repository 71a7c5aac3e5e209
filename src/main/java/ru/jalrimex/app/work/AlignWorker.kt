/*
 * Runs one karaoke alignment job in the background and reports its progress to LyricsRepo under
 * the track's lyrics key. doWork reads the track data from the input, tries to become a foreground
 * worker, and uploads the file with JalrimexApi.startAlign. A ready result or a start error is
 * recorded at once. A job id starts pollUntilDone, which polls the status until the job finishes
 * or the poll limit is reached. Every path returns success, so WorkManager never retries, and
 * failures show only as the ERROR stage in LyricsRepo.
 */
package ru.jalrimex.app.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import kotlinx.coroutines.delay
import ru.jalrimex.app.data.AlignStage
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.Track
import ru.jalrimex.app.data.lyricsKey
import ru.jalrimex.app.net.AlignStartResult
import ru.jalrimex.app.net.JalrimexApi

class AlignWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        const val KEY_ARTIST = "artist"
        const val KEY_TITLE = "title"
        const val KEY_DURATION_SEC = "durationSec"
        const val KEY_PATH = "path"
        const val KEY_LANGUAGE = "language"
        const val KEY_FORCE = "force"

        private const val CHANNEL_ID = "align"
        private const val NOTIFICATION_ID = 2201

        private const val POLL_MAX = 300
        private const val POLL_MAX_BG = 96        // когда нет foreground service — короче
        private const val POLL_INTERVAL_MS = 5000L
    }

    override suspend fun doWork(): ListenableWorker.Result {
        // A missing artist, title or path ends the work as a success and records nothing in
        // LyricsRepo.
        val artist = inputData.getString(KEY_ARTIST) ?: return Result.success()
        val title = inputData.getString(KEY_TITLE) ?: return Result.success()
        // An absent duration becomes 0 and is sent to the server as 0.
        val durationSec = inputData.getLong(KEY_DURATION_SEC, 0L)
        val path = inputData.getString(KEY_PATH) ?: return Result.success()
        val language = inputData.getString(KEY_LANGUAGE)
        val force = inputData.getBoolean(KEY_FORCE, false)

        // This must run before any LyricsRepo call below.
        LyricsRepo.init(applicationContext)
        val track = Track(
            id = 0L, title = title, artist = artist,
            durationMs = durationSec * 1000, path = path, albumId = 0L
        )
        // The Track is built only to get this key, so id and albumId are placeholders of 0.
        val key = track.lyricsKey

        // Пробуем перейти в foreground, но при любой ошибке продолжаем —
        // polling всё равно идёт, только с более коротким лимитом.
        val foregroundOk = runCatching { setForeground(createForegroundInfo()) }.isSuccess

        LyricsRepo.setAligning(key, AlignStage.UPLOADING)
        val file = File(path)
        when (val res = JalrimexApi.startAlign(artist, title, durationSec, file, language, force)) {
            AlignStartResult.Ready -> LyricsRepo.notifyAlignDone(key)
            is AlignStartResult.Error -> {
                LyricsRepo.setAligning(key, AlignStage.ERROR, res.message)
            }
            is AlignStartResult.Job -> {
                // Без foreground опрашиваем сервер меньшее число раз.
                val pollMax = if (foregroundOk) POLL_MAX else POLL_MAX_BG
                pollUntilDone(key, res.id, pollMax)
            }
        }
        return Result.success()
    }

    /**
     * The first status check comes only after a 5 s delay, so one run lasts at most 300 × 5 s = 25
     * minutes, or 96 × 5 s = 8 minutes without foreground. Any status other than the three handled
     * ones keeps the loop polling.
     */
    private suspend fun pollUntilDone(key: String, jobId: String, pollMax: Int = POLL_MAX) {
        LyricsRepo.setAligning(key, AlignStage.PROCESSING)
        repeat(pollMax) {
            delay(POLL_INTERVAL_MS)
            val (status, err) = JalrimexApi.alignStatus(jobId)
            when (status) {
                "done" -> {
                    LyricsRepo.notifyAlignDone(key)
                    return
                }
                "error", "job_not_found" -> {
                    // The server's error text is used if there is one; otherwise the status name
                    // itself is passed on.
                    LyricsRepo.setAligning(key, AlignStage.ERROR, JalrimexApi.humanAlignError(err ?: status))
                    return
                }
            }
        }
        // Running out of polls without a final status is reported as done, not as an error.
        LyricsRepo.notifyAlignDone(key)
    }

    override suspend fun getForegroundInfo(): ForegroundInfo = createForegroundInfo()

    private fun createForegroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // The channel is created only once and reused by later calls.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Караоке", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = Notification.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("Собираем караоке…")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        // From Android Q on, the foreground service type data sync is declared.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }
}
