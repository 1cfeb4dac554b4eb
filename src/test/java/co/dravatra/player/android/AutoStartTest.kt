/*
 * Covers the auto-start path. A broadcast reaches the receiver, which enqueues one delayed unique
 * work named AutoStartWorker, and that worker opens the main activity. The foreground service
 * shows its notification and reopens the activity on each start. Broadcasts are delivered by
 * idling the main looper. WorkManager's static instances are cleared before each test, so whether
 * it was initialised at all can be checked.
 */
package co.dravatra.player.android

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class AutoStartTest {
  /** WorkManager keeps its instance for the process: each test starts, like a device, without one. */
  @Before
  fun forgetWorkManager() {
    // Both static fields have to be cleared: either one left set carries the previous test's
    // instance over.
    for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
      WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
  }

  private fun broadcast(intent: Intent) {
    Host.app.sendBroadcast(intent)
    // sendBroadcast only queues delivery; idling the main looper runs the receiver before the test
    // looks.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * get() blocks on the future; the lookup returns every work under the name, so duplicates would
   * show as more than one entry.
   */
  private fun works() = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("AutoStartWorker").get()

  private fun started(className: Int, extra: String, flags: Int) {
    val intent = shadowOf(Host.app).nextStartedActivity
    assertEquals(Host.app.getString(className), intent.component!!.className)
    // Masking with flags compares only the required flags, so any extra flags the code adds are
    // allowed.
    assertEquals(flags, intent.flags and flags)
    assertTrue(intent.getBooleanExtra(extra, false))
  }

  @Test
  fun bootEnqueuesOneDelayedUniqueWork() {
    broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    val work = works().single()
    assertEquals(WorkInfo.State.ENQUEUED, work.state)
    assertTrue("AutoStartWorker" in work.tags)
    // 2000 ms initial delay; with no test driver the work stays ENQUEUED and never runs here.
    assertEquals(2000L, work.initialDelayMillis)

    broadcast(Intent(Intent.ACTION_SCREEN_ON))
    broadcast(Intent("android.intent.action.DREAMING_STOPPED"))
    // Later screen-on and dreaming-stopped broadcasts must leave just the first work under the
    // name, with the same id.
    assertEquals(listOf(work.id), works().map { it.id })
  }

  @Test
  fun otherActionsAndExcludedDevicesEnqueueNothing() {
    val log = Host.log()
    // setClass makes the broadcast explicit, so BootReceiver gets an action it has no case for;
    // the log shows TIME_SET because that is the value of ACTION_TIME_CHANGED.
    broadcast(Intent(Intent.ACTION_TIME_CHANGED).setClass(Host.app, BootReceiver::class.java))
    assertTrue(log.readText().contains("Received unhandled intent: android.intent.action.TIME_SET"))
    // Each listed model, including one padded with spaces, must be skipped and logged once.
    for (model in listOf("AFKLNK-2", " OHM ")) {
      ShadowSystemProperties.override("ro.product.model", model)
      broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    }
    assertEquals(2, Regex("Skipping autostart").findAll(log.readText()).count())
    // These paths must not even initialise WorkManager, not merely enqueue nothing.
    assertFalse(WorkManager.isInitialized())
  }

  @Test
  fun workerStartsTheMainActivityThroughAPendingIntent() {
    // SynchronousExecutor runs the worker on the calling thread, so setInitialDelayMet has
    // finished it by the next line.
    WorkManagerTestInitHelper.initializeTestWorkManager(Host.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    // The debug action must enqueue the same unique work as a boot does.
    broadcast(Intent("co.dravatra.player.android.DEBUG_BOOT"))
    WorkManagerTestInitHelper.getTestDriver(Host.app)!!.setInitialDelayMet(works().single().id)
    assertEquals(WorkInfo.State.SUCCEEDED, works().single().state)
    // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP brings back
    // an existing main activity rather than stacking another.
    started(R.string.CLASS_MAIN_ACTIVITY, "START_FROM_WORKER", Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
  }

  @Test
  fun serviceShowsItsNotificationAndLaunchesTheMainActivityOnEachStart() {
    // create() alone must bring the service to the foreground with its notification, before any
    // start command.
    val service = Robolectric.buildService(AutoStartService::class.java).create().get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Dravatra", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Ensuring app is running", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("auto_start_service", notification.channelId)
    assertEquals(R.mipmap.icon, notification.smallIcon.resId)

    // START_STICKY has the system recreate the service after it is killed; each onStartCommand
    // relaunches the activity, marked as coming from the service.
    assertEquals(Service.START_STICKY, service.onStartCommand(Intent(), 0, 1))
    started(R.string.CLASS_MAIN_ACTIVITY, "START_FROM_SERVICE", Intent.FLAG_ACTIVITY_NEW_TASK)
  }
}
