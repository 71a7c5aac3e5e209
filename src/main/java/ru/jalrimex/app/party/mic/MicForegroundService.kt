package ru.jalrimex.app.party.mic

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import ru.jalrimex.app.R
import ru.jalrimex.app.party.startPartyForeground

/** Держит микрофон и сеанс вечеринки живыми, пока телефон в комнате (тип microphone). */
class MicForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startPartyForeground(NOTIFICATION_ID, "Микрофон вечеринки включён", R.drawable.ic_party_mic,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, Build.VERSION_CODES.R)
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 4811
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, MicForegroundService::class.java))
        fun stop(context: Context) {
            context.stopService(Intent(context, MicForegroundService::class.java))
        }
    }
}
