package co.dravatra.player.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the player as Android does, with Robolectric as the host; not a test (Surefire's default
 * patterns skip it). `mvn -q test -Dtest=Start -Dplayer.url=http://localhost:8080/` enters the URL
 * as a user would and prints what the screens show.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    Host.network()
    val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
    println("Launcher: ${launch.component!!.className}")
    val splash = Host.start<MainActivity>(launch)
    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
      println("Dialog: ${shadowOf(it).title} -> ${it.getButton(DialogInterface.BUTTON_POSITIVE).text}")
      it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    Host.run(400)
    val next = shadowOf(Host.app).nextStartedActivity
    println("Splash finished: ${splash.isFinishing}, started ${next.component!!.className}")
    val player = Host.start<WebViewActivity>(next)
    val webView = player.findViewById<WebView>(R.id.webView)!!
    val status = player.findViewById<TextView>(R.id.connectionStatusLabel)!!
    println(player.findViewById<TextView>(R.id.versionLabel)!!.text)
    System.getProperty("player.url")?.let { url ->
      for (key in intArrayOf(19, 19, 20, 20, 21, 22, 21, 22)) {
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
      }
      val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
      println("Dialog: ${shadowOf(dialog).title}, entering $url")
      (shadowOf(dialog).view as EditText).setText(url)
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    var shown: CharSequence? = null
    Host.run(30_000) {
      if (status.text != shown) { shown = status.text; println("Status: $shown") }
      shadowOf(webView).lastLoadedUrl != null
    }
    println("Loaded: ${shadowOf(webView).lastLoadedUrl}")
  }
}
