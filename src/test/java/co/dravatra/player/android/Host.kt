package co.dravatra.player.android

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The device's part, as Android plays it, shared by Start and the tests. */
object Host {
  val app get() = RuntimeEnvironment.getApplication()

  /** Gives the active network the given transport, with or without internet. */
  fun network(transport: Int = NetworkCapabilities.TRANSPORT_ETHERNET, internet: Boolean = true) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
  }

  /** Builds and starts the activity that [intent] names, as the system would. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Activity> start(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

  /** Runs the main looper for [ms] of device time, in steps that let background threads post. */
  fun run(ms: Long, until: () -> Boolean = { false }) {
    var left = ms
    while (left > 0 && !until()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(2)
      left -= 100
    }
  }
}
