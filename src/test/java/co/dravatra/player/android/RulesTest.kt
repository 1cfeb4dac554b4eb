/*
 * Checks the rules beneath the screens: the D-pad code detector, the order of connectivity
 * listener calls and how cleanup ends them, the serial lookup, and the argument checks in the
 * intent and dialog helpers. Connectivity runs on Robolectric's main looper, which Host.run
 * advances, and local servers answer the page probe.
 */
package co.dravatra.player.android

import android.net.NetworkCapabilities
import android.view.KeyEvent
import co.dravatra.player.android.Host.url
import co.dravatra.player.android.services.ConnectivityService
import co.dravatra.player.android.services.KonamiCodeService
import co.dravatra.player.android.utils.DialogUtils
import co.dravatra.player.android.utils.IntentUtils
import co.dravatra.player.android.utils.SystemPropertiesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test
  fun konamiCountsDpadReleasesWithinFiveSecondsAndFiresOnlyOnTheCode() {
    var fired = 0
    val konami = KonamiCodeService().apply {
      setListener(object : KonamiCodeService.KonamiCodeListener { override fun onKonamiCodeDetected() { fired++ } })
    }
    val code = Host.konamiCode
    fun enter(keys: IntArray, action: Int = KeyEvent.ACTION_UP) = keys.map { konami.processKeyEvent(it, action) }

    // Key-down events are never consumed; only releases are consumed and counted.
    assertEquals(List(8) { false }, enter(code, KeyEvent.ACTION_DOWN))
    // Keys outside the D-pad are not consumed.
    assertFalse(konami.processKeyEvent(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP))
    // Every D-pad release is consumed, even in the wrong order, and the reversed code does not
    // fire.
    assertEquals(List(8) { true }, enter(code.reversedArray()))
    assertEquals(0, fired)
    // The full code entered right after the reversed one still fires, once.
    enter(code)
    assertEquals(1, fired)
    // Half a code followed by more than 5 s of real time is dropped, so the next full code still
    // fires.
    enter(code.copyOfRange(0, 4))
    Thread.sleep(5100)
    enter(code)
    assertEquals(2, fired)
  }

  /** A service whose listener calls are added to [seen]. */
  private fun service(seen: MutableList<String>) = ConnectivityService(Host.app).apply {
    setListener(object : ConnectivityService.ConnectivityListener {
      override fun onConnectionSuccess() { seen += "success" }
      override fun onConnectionFailed(errorMessage: String) { seen += "failed" }
      override fun onStatusUpdate(message: String) { seen += message }
    })
  }

  /**
   * Starts a check and runs until ms or until an Error: Unable status arrives. If cleanupAt comes
   * earlier, it cleans up there and runs the rest, so the list shows what cleanup stops. With ms =
   * 10,000 and cleanupAt = 4000 it runs 4 s, cleans up, then runs 6 s more.
   */
  private fun check(url: String, ms: Long, cleanupAt: Long = Long.MAX_VALUE): List<String> {
    val seen = mutableListOf<String>()
    val service = service(seen)
    service.checkConnectivity(url)
    Host.run(minOf(ms, cleanupAt)) { seen.lastOrNull()?.startsWith("Error: Unable") == true }
    if (cleanupAt < ms) { service.cleanup(); Host.run(ms - cleanupAt) }
    return seen
  }

  @Test
  fun connectivityRetriesWithoutWifiOrEthernetUntilCleanup() {
    // A cellular-only network counts as no connection. The retry comes 3 s later, and cleanup at 4
    // s stops any further status.
    Host.network(NetworkCapabilities.TRANSPORT_CELLULAR)
    assertEquals(listOf("Checking network connection ...", "Error: No network connection ... retrying in 3 secs",
      "Checking network connection ..."), check("http://localhost/", 10_000, cleanupAt = 4000))
    // With cleanupAt = 0 no looper time passes before cleanup, so no status may arrive: even the
    // first one is posted, not sent within the call.
    assertEquals(listOf<String>(), check("http://localhost/", 5000, cleanupAt = 0))
  }

  @Test
  fun connectivityRetriesWhenThePlayerAnswersWithAnError() {
    Host.network()
    val server = Host.server(500)
    try {
      // A 500 answer counts as unable to load; the run stops at that line, so the retry itself is
      // not waited for.
      assertEquals(listOf("Checking network connection ...", "Network available ...", "Loading player ...",
        "Error: Unable to load player ... retrying in 3 secs"), check(server.url, 30_000))
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun aProbeAnsweredAfterCleanupCallsNoListener() {
    Host.network()
    val asked = CountDownLatch(1)
    val answer = CountDownLatch(1)
    // The handler blocks until answer is released, so the probe is still in flight when cleanup
    // runs.
    val server = Host.server(200) { asked.countDown(); answer.await() }
    try {
      val seen = mutableListOf<String>()
      val service = service(seen).apply { checkConnectivity(server.url) }
      // Waits for the request to arrive, then one more step so the loading status has been
      // delivered.
      Host.run(5000) { asked.count == 0L }
      Host.run(100)
      service.cleanup()
      answer.countDown()
      Host.run(30_000)
      // An answer that arrives after cleanup must produce neither success nor failure.
      assertEquals(listOf("Checking network connection ...", "Network available ...", "Loading player ..."), seen)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun serialIsEmulatorOnEmu64aAndEmptyWhenUnset() {
    // An unset property gives an empty string, not null.
    assertEquals("", SystemPropertiesUtils.getSerialNumber())
    ShadowSystemProperties.override("ro.serialno", "SN42")
    ShadowSystemProperties.override("ro.build.fingerprint", "google/sdk_gphone64_arm64/emu64a:15/AE3A/1:user/release-keys")
    // With this fingerprint the set serial is ignored.
    assertEquals("emulator", SystemPropertiesUtils.getSerialNumber())
  }

  @Test
  fun unknownClassesAndMissingArgumentsAreRefused() {
    assertNull(IntentUtils.createIntent(Host.app, "co.dravatra.Missing"))
    // For a class that cannot be resolved, the modifier lambda must not run and no activity is
    // started.
    assertFalse(IntentUtils.launchActivity(Host.app, "co.dravatra.Missing") { error("never modified") })
    assertNull(shadowOf(Host.app).nextStartedActivity)

    val callback = DialogUtils.DialogCallback { }
    // A null context and a null callback must each be refused with IllegalArgumentException.
    for (make in listOf({ DialogUtils.createTvDialog(null, "t", "m", "ok", null, false, callback) },
        { DialogUtils.createTvDialog(Host.app, "t", "m", "ok", null, false, null) })) {
      assertTrue(runCatching(make).exceptionOrNull() is IllegalArgumentException)
    }
  }
}
