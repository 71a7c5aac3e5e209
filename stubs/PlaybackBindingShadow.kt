// Stand-in for Android's binding of the app's own services: Robolectric does not create a service on
// bindService, so when the app binds PlaybackService (its MediaSessionService) this shadow creates it,
// as Android would, and hands its binder to the connection. Set for every run in robolectric.properties.
package ru.jalrimex.stubs

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import ru.jalrimex.app.player.PlaybackService

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class PlaybackBindingShadow : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        prepare(intent)
        return super.bindService(intent, conn, flags)
    }

    @Implementation
    override fun bindService(intent: Intent, flags: Int, executor: Executor, conn: ServiceConnection): Boolean {
        prepare(intent)
        return super.bindService(intent, flags, executor, conn)
    }

    private fun prepare(intent: Intent) {
        if (intent.component?.className != PlaybackService::class.java.name) return
        val app = RuntimeEnvironment.getApplication()
        // One instance per process, as Android keeps it: a later bind reaches the same service.
        val svc = service ?: Robolectric.buildService(PlaybackService::class.java, intent).create().get().also { service = it }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), svc.onBind(intent),
        )
    }

    companion object {
        private var service: PlaybackService? = null
    }
}
