/*
 * Checks first that the device has a network, then that a target URL answers, reporting progress
 * and success to a listener on the main thread and retrying after a delay when either check fails.
 * checkConnectivity stores the URL and starts the chain: a 1 s delayed main-thread step tests
 * network availability, then after another 1 s the URL probe runs on a background thread. Any
 * failure goes through retryConnection, which restarts the whole chain 3 s later, so it repeats
 * until success or cleanup. Each step checks isDestroyed, which cleanup sets before clearing
 * pending posts and shutting the executor down.
 */
package co.dravatra.player.android.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.dravatra.player.android.utils.NetworkUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Service responsible for managing network connectivity checking and retry logic.
 *
 * This service handles:
 * - Network availability verification
 * - Player URL connectivity testing
 * - Automatic retry after a fixed delay
 * - Status updates and error reporting
 */
class ConnectivityService(private val context: Context) {

  companion object {
    private const val TAG = "ConnectivityService"
    private const val RETRY_DELAY_MS = 3000
  }

  interface ConnectivityListener {
    fun onConnectionSuccess()
    fun onConnectionFailed(errorMessage: String)
    fun onStatusUpdate(message: String)
  }

  private var listener: ConnectivityListener? = null

  /**
   * A single thread, so URL probes run one at a time, off the main thread.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val handler = Handler(Looper.getMainLooper())
  private var currentRetry = 0
  private var targetUrl: String? = null
  private var isDestroyed = false

  fun setListener(listener: ConnectivityListener?) {
    this.listener = listener
  }

  fun checkConnectivity(url: String) {
    targetUrl = url
    currentRetry = 0
    startConnectivityCheck()
  }

  private fun startConnectivityCheck() {
    if (isDestroyed) {
      Log.d(TAG, "Service destroyed, skipping connectivity check")
      return
    }

    postStatusUpdate("Checking network connection ...")
    handler.postDelayed({
      if (!isDestroyed) {
        checkNetworkAvailability()
      }
    }, 1000)
  }

  private fun checkNetworkAvailability() {
    if (isDestroyed) {
      Log.d(TAG, "Service destroyed, skipping network check")
      return
    }

    try {
      if (!NetworkUtils.isNetworkAvailable(context)) {
        Log.d(TAG, "Network NOT available")
        retryConnection("Error: No network connection")
        return
      }
      Log.d(TAG, "Network available")
      postStatusUpdate("Network available ...")
      handler.postDelayed({
        // After cleanup the executor is shut down and would reject new tasks, so the probe is only
        // queued while it still accepts work.
        if (!isDestroyed && !executor.isShutdown) {
          executor.execute { checkPlayerConnectivity() }
        }
      }, 1000)
    } catch (e: Exception) {
      Log.e(TAG, "Network connectivity check failed", e)
      retryConnection("Error: ${e.message}")
    }
  }

  /**
   * Runs on the executor thread; if targetUrl is null, nothing is posted and no retry is
   * scheduled, so the chain stops.
   */
  private fun checkPlayerConnectivity() {
    try {
      targetUrl?.let { url ->
        Log.d(TAG, "Checking connectivity to: $url")
        postStatusUpdate("Loading player ...")

        if (NetworkUtils.canConnect(url)) {
          // Posted so the listener's success callback runs on the main thread, like the status
          // updates.
          handler.post {
            listener?.onConnectionSuccess()
          }
        } else {
          retryConnection("Error: Unable to load player")
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Player connectivity check failed", e)
      retryConnection("Error: Unable to load player: ${e.message}")
    }
  }

  private fun retryConnection(error: String) {
    if (isDestroyed) {
      Log.d(TAG, "Service destroyed, skipping retry")
      return
    }

    // The text's "3 secs" must be kept in step with RETRY_DELAY_MS (3000).
    postStatusUpdate("$error ... retrying in 3 secs")
    currentRetry++
    handler.postDelayed({
      if (!isDestroyed) {
        startConnectivityCheck()
      }
    }, RETRY_DELAY_MS.toLong())
  }

  private fun postStatusUpdate(message: String) {
    handler.post {
      listener?.onStatusUpdate(message)
    }
  }

  fun cleanup() {
    isDestroyed = true
    // A null token removes every pending retry and status post, and without a listener the posts
    // of a probe still running do nothing, so no listener calls arrive after cleanup.
    listener = null
    handler.removeCallbacksAndMessages(null)
    executor.shutdown()
  }
}
