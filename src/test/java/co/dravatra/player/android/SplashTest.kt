/*
 * Covers the splash screen. On first launch it asks for the overlay permission in a dialog and
 * waits for an answer. Yes records that the first launch is over, fades the logo for 400 ms and
 * starts the player, and later launches skip the dialog. If the overlay settings screen resolves,
 * yes opens it for a result, and the hand-over waits for that result.
 */
package co.dravatra.player.android

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import br.com.dorrelin.player.android.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SplashTest {
  /**
   * The splash's preferences file; mode 0 is MODE_PRIVATE.
   */
  private val prefs get() = Host.app.getSharedPreferences("AppPrefs", 0)

  private fun yes(dialog: AlertDialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // 400 ms covers the logo fade that comes before the player starts.
    Host.run(400)
  }

  @Test
  fun firstLaunchAsksForOverlayPermissionThenHandsOverToThePlayer() {
    val splash = Host.start<MainActivity>(Host.launch)
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals("Permission required", shadowOf(dialog).title)
    // With no answer nothing starts, even after a full second.
    Host.run(1000)
    assertNull(shadowOf(Host.app).nextStartedActivity)

    yes(dialog)
    assertFalse(prefs.getBoolean("isFirstLaunch", true))
    // The fade is a single 400 ms alpha animation on the logo.
    assertEquals(400L, (shadowOf(splash.findViewById<ImageView>(R.id.ivLogo)).animations.single() as AlphaAnimation).duration)
    assertEquals(Host.app.getString(R.string.CLASS_WEBVIEW_ACTIVITY), shadowOf(Host.app).nextStartedActivity.component!!.className)
    assertTrue(splash.isFinishing)

    val again = Host.start<MainActivity>(Host.launch)
    // A later launch shows no new dialog, so the latest one is still the first.
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    Host.run(400)
    assertTrue(again.isFinishing)
  }

  @Test
  fun yesOpensOverlaySettingsWhereTheyExistAndGoesOnWithTheirResult() {
    val settings = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${Host.app.packageName}"))
    // Registering a resolver makes the settings intent resolvable, which takes the branch that
    // opens it.
    shadowOf(Host.app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Overlay" }
    })
    val splash = Host.start<MainActivity>(Host.launch)
    yes(ShadowAlertDialog.getLatestAlertDialog())
    val opened = shadowOf(splash).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.action)
    Host.run(1000)
    // The splash stays until the settings screen returns.
    assertFalse(splash.isFinishing)

    // Any result, even a cancelled one, goes on to the player.
    shadowOf(splash).receiveResult(opened.intent, Activity.RESULT_CANCELED, null)
    Host.run(400)
    assertTrue(splash.isFinishing)
  }
}
