/*
 * Compose effect result that calls SoloKaraoke.cancel() when the effect is disposed.
 */
package ru.jalrimex.app.ui.karaoke

import androidx.compose.runtime.DisposableEffectResult
import ru.jalrimex.app.solo.SoloKaraoke

class SoloKaraokeDisposable : DisposableEffectResult {
    override fun dispose() {
        SoloKaraoke.cancel()
    }
}
