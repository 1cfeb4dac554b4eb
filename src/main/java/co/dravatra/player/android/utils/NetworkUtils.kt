/*
 * Stateless helpers for a local connectivity check, a blocking HTTP reachability probe, and the
 * device's first non-loopback IPv4 address. Each reports failure as a value (false or "Unknown")
 * instead of throwing.
 */
package co.dravatra.player.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections

object NetworkUtils {
    private const val TAG = "NetworkUtils"

    /**
     * Check if network is available for use.
     *
     * Uses NET_CAPABILITY_INTERNET rather than NET_CAPABILITY_VALIDATED.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // API 23 and later checks capabilities. Older versions accept any connected active
        // network, cellular included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkNetworkCapabilities(connectivityManager)
        }

        // Fallback for Android versions below Marshmallow
        @Suppress("DEPRECATION")
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork?.isConnected == true
    }

    private fun checkNetworkCapabilities(connectivityManager: ConnectivityManager): Boolean {
        // No active network, or no capabilities for it, counts as unavailable.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false
        }

        // An internet-capable network that is neither Wi-Fi nor Ethernet, such as cellular,
        // returns false here.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Performs a best-effort reachability check to the given URL.
     * This does network I/O and **blocks** the calling thread.
     * Call from a background thread.
     *
     * @param urlString The base URL or endpoint to connect to.
     * @return True if successful HTTP response (200–399); otherwise false.
     */
    @JvmStatic
    fun canConnect(urlString: String): Boolean {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection

            // Connect and read each have 5 s, so one unreachable host can block the caller for
            // around 10 s, plus time for any redirects.
            connection.connectTimeout = 5000
            // HEAD fetches only the status line and headers, not the body.
            connection.requestMethod = "HEAD"
            connection.readTimeout = 5000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
            connection.instanceFollowRedirects = true

            // disconnect runs even when reading the code throws. That exception is then caught
            // below.
            val responseCode = try { connection.responseCode } finally { connection.disconnect() }

            // 3xx counts as reachable. This covers redirects that HttpURLConnection does not
            // follow, such as a switch between http and https.
            responseCode in 200..399
        } catch (e: IOException) {
            Log.e(TAG, "canConnect failed", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "canConnect failed", e)
            false
        }
    }

    @JvmStatic
    fun getIPAddress(): String {
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())

            for (intf in interfaces) {
                val addrs: List<InetAddress> =
                    Collections.list(intf.inetAddresses)
                // Returns the first match in interface enumeration order, which need not belong to
                // the active network.
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr: String? = addr.hostAddress
                        val isIPv4 = sAddr != null && !sAddr.contains(':')
                        if (isIPv4) return sAddr!!
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting IP address", e)
        }
        // Reached when no interface has a non-loopback IPv4 address or enumeration threw.
        return "Unknown"
    }
}
