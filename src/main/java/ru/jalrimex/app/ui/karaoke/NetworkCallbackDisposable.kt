/*
 * Compose DisposableEffect result that unregisters an OnlineNetworkCallback from the
 * ConnectivityManager when the effect leaves composition.
 */
package ru.jalrimex.app.ui.karaoke

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkCallbackDisposable(
    private val connectivityManager: ConnectivityManager?,
    private val scope: DisposableEffectScope,
    private val callback: OnlineNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // A null manager skips unregistering, and runCatching swallows any exception from the
        // unregister call.
        connectivityManager?.let { manager ->
            runCatching {
                manager.unregisterNetworkCallback(callback)
            }
        }
    }
}
