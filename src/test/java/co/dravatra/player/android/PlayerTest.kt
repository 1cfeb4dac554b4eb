/*
 * Drives the player screen end to end on a Robolectric device. It launches through the splash,
 * enters a URL through the D-pad code dialog, and checks the status lines, loaded URL, user agent,
 * bridge object, back key, IP label and bridge answers. A local HTTP server started per test
 * answers 200, so the connectivity check can pass. Host.run advances the main looper in 100 ms
 * steps, so timings are asserted just before and just after a step.
 */
package co.dravatra.player.android

import android.app.Activity
import android.app.ActivityManager
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import co.dravatra.player.android.Host.url
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  /**
   * JUnit makes a new instance per test method, so each test gets its own server on a free port;
   * stop shuts it down afterwards.
   */
  private val server = Host.server(200)

  @After fun stop() = server.stop(0)

  private val WebViewActivity.webView get() = findViewById<WebView>(R.id.webView)!!
  private val WebViewActivity.status get() = findViewById<TextView>(R.id.connectionStatusLabel)!!.text.toString()
  private val WebViewActivity.label get() = findViewById<TextView>(R.id.versionLabel)!!.text.toString()

  /** Runs the player until its page loads, returning each status line it showed on the way. */
  private fun WebViewActivity.statusesUntilLoaded() = mutableListOf<String>().also { Host.load(this) { line -> it += line } }

  @Test
  fun playerScreenChecksTheNetworkThenLoadsThePageWithSerial() {
    // Overridden before launch, since the serial goes into the user agent and the page URL when
    // the player is built.
    ShadowSystemProperties.override("ro.serialno", "SN42")
    Host.network()
    val player = Host.player()
    // The second line carries the device's address, which varies, so only its presence is checked.
    assertTrue(player.label.matches(Regex("Version: 1\\.0\\.0\nIP: .+")))
    assertTrue(player.hud.isShowing)
    assertTrue(player.webView.settings.userAgentString.endsWith(" DravatraPlayer/1.0.0 DravatraDevice/SN42"))
    // The page view stays hidden while nothing has loaded, and the HUD shows in the meantime.
    assertEquals(View.INVISIBLE, player.webView.visibility)

    // The default URL points off the device, so the dialog sends the player to the local server
    // instead.
    Host.answer(Host.konami(player), server.url)
    assertEquals(listOf("Checking network connection ...", "Network available ...", "Loading player ..."), player.statusesUntilLoaded())
    // The loaded URL gains a v parameter of any digits, then device_serial with the overridden
    // value.
    assertTrue(shadowOf(player.webView).lastLoadedUrl.matches(Regex(Regex.escape(server.url) + "\\?v=\\d+&device_serial=SN42")))
    assertEquals(View.VISIBLE, player.webView.visibility)
    assertFalse(player.hud.isShowing)
  }

  @Test
  fun withoutSerialThePageAndUserAgentCarryNone() {
    Host.network()
    val player = Host.player()
    // With ro.serialno unset the serial is empty, and the user agent ends after the version with
    // no device part.
    assertTrue(player.webView.settings.userAgentString.endsWith(" DravatraPlayer/1.0.0"))
    Host.answer(Host.konami(player), server.url)
    player.statusesUntilLoaded()
    assertTrue(shadowOf(player.webView).lastLoadedUrl.matches(Regex(Regex.escape(server.url) + "\\?v=\\d+")))
  }

  @Test
  fun onlyTrustedPagesAreNavigatedToAndGetTheBridgeOnce() {
    val player = Host.player()
    val webView = player.webView
    val client = shadowOf(webView).webViewClient
    // Finishing an off-list page must not add the bridge, but it still hides the status area and
    // the HUD.
    client.onPageFinished(webView, "https://evil.example/")
    assertNull(shadowOf(webView).getJavascriptInterface("DravatraAndroidBridge"))
    assertEquals(View.GONE, player.findViewById<View>(R.id.statusContainer)!!.visibility)
    assertFalse(player.hud.isShowing)

    // true tells the WebView not to follow the link itself; for an off-list host the client loads
    // nothing either.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://evil.example/"))
    assertNull(shadowOf(webView).lastLoadedUrl)
    // The host matches regardless of case, even under a subdomain; the client loads it itself and
    // the bridge is already attached before any page finishes.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://Screen1.MySignage.co/p"))
    assertEquals("https://Screen1.MySignage.co/p", shadowOf(webView).lastLoadedUrl)
    val bridge = shadowOf(webView).getJavascriptInterface("DravatraAndroidBridge")
    assertTrue(bridge is DravatraBridge)

    client.onPageFinished(webView, "https://d.dravatra.co/?v=1")
    client.onPageFinished(webView, "https://d.mysignage.co/")
    // Finishing further allowed pages must keep the same bridge object rather than add a new one.
    assertSame(bridge, shadowOf(webView).getJavascriptInterface("DravatraAndroidBridge"))
  }

  @Test
  fun bridgeIsReadyWhenTheTrustedPlayerPageLoadsAndGoneBeforeAnotherSite() {
    Host.network()
    val player = Host.player()
    Host.answer(Host.konami(player), server.url)
    player.statusesUntilLoaded()
    assertTrue(shadowOf(player.webView).getJavascriptInterface("DravatraAndroidBridge") is DravatraBridge)
    shadowOf(player.webView).webViewClient.onPageFinished(player.webView, shadowOf(player.webView).lastLoadedUrl)

    val other = server.url.replace("localhost", "127.0.0.1")
    Host.answer(Host.konami(player), other)
    Host.run(20_000) { shadowOf(player.webView).lastLoadedUrl.startsWith(other) }
    assertTrue(shadowOf(player.webView).lastLoadedUrl.startsWith(other))
    // Moving to that host must remove the bridge, so the other site's page cannot reach it.
    assertNull(shadowOf(player.webView).getJavascriptInterface("DravatraAndroidBridge"))
  }

  @Test
  fun urlOverrideDialogKeepsTheUrlOnBlankOrCancelAndRechecksOnSave() {
    Host.network()
    val player = Host.player()
    val dialog = Host.konami(player)
    assertEquals("URL override", shadowOf(dialog).title)
    // The dialog opens filled with the current URL.
    assertEquals("https://d.dravatra.co/", (shadowOf(dialog).view as EditText).text.toString())
    // Neither a blank save nor a cancel starts a check: the status stays empty until the player's
    // own first check, 5 s in.
    Host.answer(dialog, "   ")
    Host.answer(Host.konami(player), server.url, DialogInterface.BUTTON_NEGATIVE)
    Host.run(4900)
    assertEquals("", player.status)
    Host.run(100)
    assertEquals("Checking network connection ...", player.status)

    // One second after a check starts, the status moves on to network available.
    Host.run(1000)
    assertEquals("Network available ...", player.status)
    // Saving a new URL restarts the check at once, within a single 100 ms step.
    Host.answer(Host.konami(player), server.url)
    Host.run(100)
    assertEquals("Checking network connection ...", player.status)
    player.statusesUntilLoaded()
    assertTrue(shadowOf(player.webView).lastLoadedUrl.startsWith(server.url + "?v="))
  }

  @Test
  fun backNeedsASecondPressWithinTwoSecondsAndIsIgnoredOnTheSignageStick() {
    // A full press, down then up, as a remote sends it.
    fun back(activity: Activity) = KeyEvent.KEYCODE_BACK.let {
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)); activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }
    val player = Host.player()
    back(player)
    assertEquals("Press back once again to exit", ShadowToast.getTextOfLatestToast())
    // Wall-clock time, not looper time, must pass for the window to close; the next press then
    // counts as a first press again and only repeats the toast.
    Thread.sleep(2100)
    back(player)
    assertEquals(2, ShadowToast.shownToastCount())
    assertFalse(player.isFinishing)
    back(player)
    // A press within two seconds of the last toast finishes the activity.
    assertTrue(player.isFinishing)

    // On this model back is swallowed: no toast and no finish, so the toast count stays at 2 from
    // above.
    ShadowSystemProperties.override("ro.product.model", "AFKLNK")
    val stick = Host.player()
    back(stick)
    back(stick)
    assertEquals(2, ShadowToast.shownToastCount())
    assertFalse(stick.isFinishing)
  }

  @Test
  fun ipLabelFollowsNetworkCallbacksUntilTheScreenCloses() {
    val cm = Host.app.getSystemService(ConnectivityManager::class.java)!!
    val player = Host.player()
    val callbacks = shadowOf(cm).networkCallbacks.toList()
    val label = player.findViewById<TextView>(R.id.versionLabel)!!
    // Sets the label to stale, fires the event on every registered callback, then reads the label
    // one step before ms and again at ms. Each result therefore shows the refresh comes no earlier
    // and no later than ms.
    fun after(ms: Long, event: (ConnectivityManager.NetworkCallback) -> Unit): String {
      label.text = "stale"
      callbacks.forEach(event)
      Host.run(ms - 100)
      val before = label.text.toString()
      Host.run(100)
      return before + " -> " + label.text.lines().first()
    }
    // A new network refreshes the label after 1 s.
    assertEquals("stale -> Version: 1.0.0", after(1000) { it.onAvailable(cm.activeNetwork!!) })
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Capabilities with internet refresh it after 2 s.
    assertEquals("stale -> Version: 1.0.0", after(2000) { it.onCapabilitiesChanged(cm.activeNetwork!!, internet) })
    // Capabilities without internet leave the label untouched even after 3 s.
    assertEquals("stale -> stale", after(3000) { it.onCapabilitiesChanged(cm.activeNetwork!!, ShadowNetworkCapabilities.newInstance()) })
    // With ms = 100 the first run is zero, so a lost network must refresh within the first 100 ms
    // step.
    assertEquals("stale -> Version: 1.0.0", after(100) { it.onLost(cm.activeNetwork!!) })

    // A second screen registers one more callback, and destroying it must unregister exactly that
    // callback.
    val closing = Robolectric.buildActivity(br.com.dorrelin.player.android.app.WebViewActivity::class.java).setup()
    assertEquals(callbacks.size + 1, shadowOf(cm).networkCallbacks.size)
    closing.destroy()
    assertEquals(callbacks.toSet(), shadowOf(cm).networkCallbacks)
  }

  @Test
  fun bridgeServesMetricsDeviceInfoErrorsScreenIdAndLogs() {
    val log = Host.log()
    // 2 GiB total, 500 MiB available and a 128 MiB threshold, which the bridge reports as 2048,
    // 500 and 128 MB.
    shadowOf(Host.app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      totalMem = 2_147_483_648; availMem = 524_288_000; lowMemory = true; threshold = 134_217_728
    })
    val player = Host.player()
    // The bridge is only added after an allowed page finishes, so that is triggered by hand.
    shadowOf(player.webView).webViewClient.onPageFinished(player.webView, "https://d.dravatra.co/")
    val bridge = shadowOf(player.webView).getJavascriptInterface("DravatraAndroidBridge") as DravatraBridge

    val memory = JSONObject(bridge.getMemoryMetrics())
    // JSONObject may keep small numbers as Int, so they are widened to compare with Long literals.
    assertEquals(listOf(2048L, 500L, true, 128L), listOf("total_mb", "available_mb", "low_memory", "threshold_mb").map(memory::get).map { (it as? Int)?.toLong() ?: it })
    val device = JSONObject(bridge.getDeviceInfo())
    assertEquals(35, device.getInt("sdk_version"))
    assertEquals("1.0.0", device.getString("app_version"))
    assertEquals(android.os.Build.MODEL, device.getString("model"))

    val crashlytics = FirebaseCrashlytics.getInstance()
    bridge.reportError("bad thing", "at page.js:1")
    assertEquals("bad thing", crashlytics.customKeys["js_error_message"])
    // The message is kept as a key, and an exception is recorded whose message joins the message
    // and the stack with a newline after a JS Error prefix.
    assertEquals("JS Error: bad thing\nat page.js:1", crashlytics.recordedExceptions.last().message)
    bridge.setScreenId("7", "uuid-7")
    assertEquals(listOf("7", "uuid-7"), listOf(crashlytics.customKeys["screen_idx"], crashlytics.customKeys["screen_uuid"]))

    bridge.log("WARN", "page", "slow")
    // A level the bridge doesn't know, here lowercase trace, is written as DEBUG.
    bridge.log("trace", "page", "odd")
    val text = log.readText()
    // reportError also writes the error to the log at ERROR, under the bridge's own tag.
    assertTrue(text.contains("ERROR/DravatraBridge: JS Error: bad thing\nat page.js:1"))
    assertTrue(text.contains(" WARN/page: slow\n"))
    assertTrue(text.contains(" DEBUG/page: odd\n"))
  }
}
