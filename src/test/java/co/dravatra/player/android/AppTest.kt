/*
 * Checks start-up and logging on a Robolectric device. onCreate must write a start line, set
 * device and version keys in Crashlytics, and put its own crash handler in front of the default
 * handler that was there before. The log must roll into numbered backups once it reaches its size
 * limit. Host.log resets AppLog, so each test writes into this test's app.
 */
package co.dravatra.player.android

import android.graphics.Region
import android.os.Build
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.leanback.app.`FragmentUtil$$ExternalSyntheticApiModelOutline0` as FragmentUtil
import co.dravatra.player.android.utils.AppLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startUpLogsSetsCrashlyticsKeysAndChainsTheCrashHandler() {
    // init = false leaves AppLog with no file, so onCreate must open the log itself before its
    // start line can appear there.
    val log = Host.log(init = false)
    val caught = mutableListOf<Throwable>()
    val before = Thread.getDefaultUncaughtExceptionHandler()
    // Installed before onCreate, so the handler the app adds has this one to pass crashes on to;
    // caught records what arrives.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> caught += e }
    try {
      (Host.app as App).onCreate()
      assertTrue(log.readText().contains("INFO/App: Application started"))
      val keys = FirebaseCrashlytics.getInstance().customKeys
      assertEquals(Build.MODEL, keys["device_model"])
      assertEquals(Build.BRAND, keys["device_brand"])
      assertEquals(Build.HARDWARE, keys["device_hardware"])
      // 35 is the SDK level the test device reports; the same level and version name are expected
      // by PlayerTest.
      assertEquals(35, keys["android_sdk"])
      assertEquals("1.0.0", keys["app_version"])

      val crash = IllegalStateException("boom")
      // Calls the default handler by hand, as the runtime would on a crash, without ending the
      // test thread.
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
      assertTrue(log.readText().contains("ERROR/App: FATAL: Uncaught exception on thread ${Thread.currentThread().name}"))
      assertTrue(log.readText().contains("java.lang.IllegalStateException: boom"))
      // The crash must be logged first and then reach the earlier handler exactly once.
      assertEquals(listOf<Throwable>(crash), caught)
    } finally {
      // The default handler is process-wide, so it is put back and later tests don't inherit the
      // app's.
      Thread.setDefaultUncaughtExceptionHandler(before)
    }
  }

  @Test
  fun logRollsAtOneMillionBytesKeepingFiveBackups() {
    val log = Host.log()
    val dir = log.parentFile!!
    // 999,999 bytes is one short of the limit, so this write must not roll.
    log.writeText("x".repeat(999_999))
    AppLog.i("T", "below")
    assertFalse(File(dir, "app.log.1").exists())

    // At exactly 1,000,000 bytes the next write rolls: app.log becomes app.log.1, each backup n
    // moves to n+1, and the old app.log.5 is dropped rather than becoming app.log.6.
    log.writeText("x".repeat(1_000_000))
    for (i in 1..5) File(dir, "app.log.$i").writeText("backup $i")
    AppLog.w("T", "after")
    assertEquals(1_000_000L, File(dir, "app.log.1").length())
    for (i in 2..5) assertEquals("backup ${i - 1}", File(dir, "app.log.$i").readText())
    assertFalse(File(dir, "app.log.6").exists())
    // After a roll, app.log holds only the new line: an ISO time with milliseconds and zone
    // offset, then LEVEL/tag: message.
    assertTrue(log.readText().matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}[+-]\d{4} WARN/T: after\n""")))

    AppLog.e("T", "failed", RuntimeException("why"))
    // A throwable follows its message as a stack trace: its toString, then tab-indented frames.
    assertTrue(log.readText().contains("ERROR/T: failed\njava.lang.RuntimeException: why\n\tat "))
  }

  @Test
  fun platformHelpersSetMimeTypesAndBuildTouchDelegateInfo() {
    val editorInfo = EditorInfo()
    FragmentUtil.m(editorInfo, arrayOf("image/png"))
    assertEquals(listOf("image/png"), editorInfo.contentMimeTypes!!.toList())

    val view = View(Host.app)
    val info = FragmentUtil.m(mapOf(Region(0, 0, 10, 10) to view))
    assertEquals(1, info.regionCount)
    // runCatching turns the throw into a value, so its type can be checked without ending the
    // test.
    assertTrue(runCatching { FragmentUtil.m(emptyMap<Region, View>()) }.exceptionOrNull() is IllegalArgumentException)
  }
}
