/*
 * Reports whether the device can reach the internet, either as a one-off check of the active
 * network or as a flow fed by a default-network callback. The flow registers its callback when it
 * is collected and unregisters it when collection ends.
 */
package ir.zalvorix.bazaar.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Online state of the default network: read once with [isOnline], or followed with [observe].
 */
class NetworkMonitor(context: Context) {
  private val connectivityManager =
    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  fun isOnline(): Boolean {
    // No active network, or one whose capabilities can't be read, counts as offline.
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  /** Emits true when a default network becomes available and false when it is lost. */
  fun observe(): Flow<Boolean> = callbackFlow {
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        trySend(true)
      }

      override fun onLost(network: Network) {
        trySend(false)
      }
    }
    connectivityManager.registerDefaultNetworkCallback(callback)
    // awaitClose keeps the flow open until the collector cancels. The callback is unregistered
    // then, so it doesn't outlive the collector.
    awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
  }
}
