/*
 * Application subclass that, at process start, exposes itself through a global instance and then
 * initializes the library, lyrics, personal-store and player singletons in sequence.
 */
package ru.jalrimex.app

import android.app.Application
import ru.jalrimex.app.data.LibraryRepo
import ru.jalrimex.app.data.LyricsRepo
import ru.jalrimex.app.data.PersonalStore
import ru.jalrimex.app.player.PlayerFacadeImpl

class JalrimexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this

        LibraryRepo.init(this)
        LyricsRepo.init(this)
        PersonalStore.init(this)
        PlayerFacadeImpl.init(this)
    }

    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: JalrimexApp
            private set
    }
}
