package ru.jalrimex.app.party

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/** Держит процесс сцены живым, пока она сама играет треки из фонотеки (тип mediaPlayback). */
class StageForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startPartyForeground(NOTIFICATION_ID, "Сцена вечеринки работает", android.R.drawable.ic_media_play,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, Build.VERSION_CODES.Q)
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 4812
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, StageForegroundService::class.java))
        fun stop(context: Context) {
            context.stopService(Intent(context, StageForegroundService::class.java))
        }
    }
}

private const val PARTY_CHANNEL_ID = "party"

/**
 * Общий вход в foreground для сервисов вечеринки: канал создаётся один раз, тип сервиса
 * передаётся начиная с [typeSdk] (где этот тип появился).
 */
internal fun Service.startPartyForeground(id: Int, text: String, icon: Int, type: Int, typeSdk: Int) {
    val nm = getSystemService(NotificationManager::class.java)
    if (nm.getNotificationChannel(PARTY_CHANNEL_ID) == null) {
        nm.createNotificationChannel(NotificationChannel(PARTY_CHANNEL_ID, "Вечеринка", NotificationManager.IMPORTANCE_LOW))
    }
    // Тап по уведомлению возвращает в приложение.
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
        PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    val n = Notification.Builder(this, PARTY_CHANNEL_ID)
        .setContentTitle("Лирой")
        .setContentText(text)
        .setSmallIcon(icon)
        .setContentIntent(open)
        .setOngoing(true)
        .build()
    if (Build.VERSION.SDK_INT >= typeSdk) startForeground(id, n, type) else startForeground(id, n)
}
