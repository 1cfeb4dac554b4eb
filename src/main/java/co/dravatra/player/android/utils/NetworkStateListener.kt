/*
 * Watches Wi-Fi and Ethernet networks through ConnectivityManager and passes availability,
 * capability and loss events to one NetworkStateCallback. Each event also schedules
 * onUpdateIpAddress on the main thread, debounced so a burst of events yields one call. The other
 * callback methods run on whatever thread the system delivers network events on. startMonitoring
 * registers the system callback. stopMonitoring unregisters it, cancels pending work and clears
 * the callback, so setCallback must be called again before the next startMonitoring.
 */
package co.dravatra.player.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * NetworkStateListener - Handles network state changes and triggers appropriate actions
 */
class NetworkStateListener(private val context: Context) {

    companion object {
        private const val TAG = "NetworkStateListener"
        /**
         * Wait after a network appears before asking for the IP. Capability changes wait twice as
         * long.
         */
        private const val IP_UPDATE_DELAY_AVAILABLE = 1000L
        private const val IP_UPDATE_DELAY_CAPABILITIES = 2000L
    }

    interface NetworkStateCallback {
        fun onNetworkAvailable(network: Network)
        fun onNetworkCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities)
        fun onNetworkLost(network: Network)
        fun onUpdateIpAddress()
    }

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var callback: NetworkStateCallback? = null
    /**
     * Tied to the main looper, so ipUpdateRunnable always runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set the callback to receive network state change notifications
     */
    fun setCallback(callback: NetworkStateCallback?) {
        this.callback = callback
    }

    /**
     * Start monitoring network state changes
     */
    fun startMonitoring() {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available: $network")
                callback?.onNetworkAvailable(network)

                // Update IP address with delay
                mainHandler.removeCallbacks(ipUpdateRunnable)
                mainHandler.postDelayed(ipUpdateRunnable, IP_UPDATE_DELAY_AVAILABLE)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Changes without INTERNET are ignored entirely: no forward and no IP update.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    Log.d(TAG, "Network capabilities changed with internet: $network")
                    callback?.onNetworkCapabilitiesChanged(network, networkCapabilities)

                    // Update IP address with delay
                    mainHandler.removeCallbacks(ipUpdateRunnable)
                    mainHandler.postDelayed(ipUpdateRunnable, IP_UPDATE_DELAY_CAPABILITIES)
                }
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost: $network")
                callback?.onNetworkLost(network)

                // Update IP address immediately when network is lost
                mainHandler.removeCallbacks(ipUpdateRunnable)
                mainHandler.post(ipUpdateRunnable)
            }
        }

        // A request with several transport types matches networks having any one of them, so
        // cellular-only networks never trigger these callbacks.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()

        // A registration failure is only logged and is not reported to the caller.
        try {
            connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
            Log.d(TAG, "Network callback registered successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback", e)
        }
    }

    /**
     * Stop monitoring network state changes
     */
    fun stopMonitoring() {
        connectivityManager?.let { cm ->
            networkCallback?.let { callback ->
                try {
                    cm.unregisterNetworkCallback(callback)
                    Log.d(TAG, "Network callback unregistered successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to unregister network callback", e)
                }
            }
        }
        connectivityManager = null
        networkCallback = null
        // Dropping the callback stops late events from reaching the old listener. The next line
        // also cancels any queued IP update.
        callback = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runnable for updating IP address
     */
    private val ipUpdateRunnable = Runnable {
        // Reads callback when it runs, not when it was posted, so it reaches the listener current
        // at that moment.
        callback?.onUpdateIpAddress()
    }

    /**
     * Check if network monitoring is active
     */
    fun isMonitoring(): Boolean {
        // True from startMonitoring until stopMonitoring clears both fields.
        return networkCallback != null && connectivityManager != null
    }
}
