/*
 * Network callback that keeps a Compose MutableState<Boolean> matching LyricsRepo.isOnline()
 * whenever a network appears, is lost or changes capabilities.
 */
package ru.jalrimex.app.ui.karaoke

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState
import ru.jalrimex.app.data.LyricsRepo

class OnlineNetworkCallback internal constructor(
    private val online: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Each handler ignores its network argument and re-queries LyricsRepo.isOnline(), so the
        // state shows what isOnline() reports rather than the status of this one network.
        online.value = LyricsRepo.isOnline()
    }
    override fun onLost(network: Network) {
        online.value = LyricsRepo.isOnline()
    }
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        online.value = LyricsRepo.isOnline()
    }
}
