/*
 * Tracks connectivity in isConnected. init reads the current state once. Between register and
 * unregister, a callback sets the flag true when a network becomes available and false when one is
 * lost. init must run first, because before it connectivityManager is null and register and
 * unregister do nothing.
 */
package app.meltedor.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest

/** Follows whether the device has a network while registered. */
class NetworkMonitor {
    private var connectivityManager: ConnectivityManager? = null
    /**
     * The callback writes this flag and other threads read it, so it is volatile to make each
     * write visible.
     */
    @Volatile
    var isConnected = false
        private set

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isConnected = true
        }

        override fun onLost(network: Network) {
            isConnected = false
        }
    }

    @Suppress("DEPRECATION")
    fun init(context: Context) {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isConnected = connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * An empty NetworkRequest matches any network, so every network's changes reach the callback.
     */
    fun register() = connectivityManager?.registerNetworkCallback(NetworkRequest.Builder().build(), callback)

    fun unregister() = connectivityManager?.unregisterNetworkCallback(callback)
}
