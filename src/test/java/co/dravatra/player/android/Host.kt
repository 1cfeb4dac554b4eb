package co.dravatra.player.android

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import co.dravatra.player.android.utils.AppLog
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/** The device's and the user's part, as Android plays them, shared by Start and the tests. */
object Host {
  /**
   * A getter, so every use reads the current test's application.
   */
  val app get() = RuntimeEnvironment.getApplication()

  /** Gives the active network the given transport, with internet. */
  fun network(transport: Int = NetworkCapabilities.TRANSPORT_ETHERNET) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capabilities are attached to whichever network is active at the moment.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
  }

  /** Builds and starts the activity that [intent] names, as the system would. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Activity> start(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

  /** The intent the launcher sends to start the app. */
  val launch get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

  /** The D-pad code that opens the URL dialog: Up Up Down Down Left Right Left Right. */
  val konamiCode = intArrayOf(19, 19, 20, 20, 21, 22, 21, 22)

  /** Starts the launcher activity, answers its first-launch dialog and follows it to the player. */
  fun player(print: (String) -> Unit = {}): WebViewActivity {
    print("Launcher: ${launch.component!!.className}")
    val splash = start<MainActivity>(launch)
    // The dialog shows only on first launch. isShowing skips a dialog left over from an earlier
    // launch in the same test.
    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
      print("Dialog: ${shadowOf(it).title} -> ${it.getButton(DialogInterface.BUTTON_POSITIVE).text}")
      it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    // 400 ms covers the splash logo's fade, which SplashTest asserts is 400 ms long.
    run(400)
    val next = shadowOf(app).nextStartedActivity
    print("Splash finished: ${splash.isFinishing}, started ${next.component!!.className}")
    return start(next)
  }

  /** Enters the D-pad code on [activity] and returns the dialog it opens. */
  fun konami(activity: Activity): AlertDialog {
    for (key in konamiCode) {
      // Both down and up are sent, since KonamiCodeService counts only releases.
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }
    return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
  }

  /** Types [text] into the URL dialog and presses [button]. */
  fun answer(dialog: AlertDialog, text: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
    (shadowOf(dialog).view as EditText).setText(text)
    dialog.getButton(button).performClick()
  }

  /** Runs the main looper for [ms] of device time, in steps that let background threads post. */
  fun run(ms: Long, until: () -> Boolean = { false }) {
    var left = ms
    while (left > 0 && !until()) {
      // Time moves in 100 ms steps, so run(150) advances 200 ms. The short sleep gives HTTP
      // threads a chance to post to the looper.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(2)
      left -= 100
    }
  }

  /** Runs [player] for up to [ms] until its page loads, handing on each new status line; returns the loaded URL. */
  fun load(player: WebViewActivity, ms: Long = 20_000, shown: (String) -> Unit = {}): String? {
    val webView = player.findViewById<WebView>(R.id.webView)!!
    val status = player.findViewById<TextView>(R.id.connectionStatusLabel)!!
    var last = ""
    run(ms) {
      val now = status.text.toString()
      // Only changes are reported: empty text and repeats are skipped.
      if (now.isNotEmpty() && now != last) { last = now; shown(now) }
      shadowOf(webView).lastLoadedUrl != null
    }
    return shadowOf(webView).lastLoadedUrl
  }

  /** A local player page answering every request with [status], after [before] returns. */
  fun server(status: Int, before: () -> Unit = {}): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    // before runs on the server's thread ahead of the reply, so it can hold the reply back.
    createContext("/") { before(); it.sendResponseHeaders(status, -1); it.close() }
    start()
  }

  val HttpServer.url get() = "http://localhost:${address.port}/"

  /** AppLog keeps its first file for the process: points it at this test's app. */
  fun log(init: Boolean = true): File {
    // Clears AppLog's static file so init binds to this test's app. With init = false it stays
    // unset.
    AppLog::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
    if (init) AppLog.init(app)
    // Device-protected storage, so the log can be written before the user unlocks the device.
    return File(app.createDeviceProtectedStorageContext().filesDir, "logs/app.log")
  }
}
