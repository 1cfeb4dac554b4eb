package co.dravatra.player.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import co.dravatra.player.android.utils.AppLog
import co.dravatra.player.android.utils.DialogUtils
import co.dravatra.player.android.utils.IntentUtils
import co.dravatra.player.android.utils.SystemPropertiesUtils

/**
 * Main activity for the Dravatra Player app.
 *
 * Responsibilities:
 * - Displays a splash screen with logo animation
 * - Requests necessary permissions (overlay permission on non-Amazon devices)
 * - Launches the WebView activity named by CLASS_WEBVIEW_ACTIVITY after initialization
 *
 * This activity uses [FullScreenActivity] to maintain immersive full-screen mode
 * throughout its lifecycle. It transitions to the WebView player once
 * initialization is complete.
 */
open class MainActivity : FullScreenActivity() {

  companion object {
    private const val TAG = "MainActivity"

    /** Splash screen display duration before transitioning to WebViewActivity */
    private const val SPLASH_DELAY_MS = 400L
  }

  private val handler = Handler(Looper.getMainLooper())
  private var viewsInitialized = false
  /**
   * Set while the overlay settings screen or its dialog is pending, so onResume does not start the
   * splash underneath it; cleared again in every path that leaves the dialog.
   */
  private var awaitingOverlayPermission = false
  private val launchRunnable = Runnable { launchWebViewActivity() }
  private val overlayPermissionLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) {
    // Runs whether or not the permission was granted; the result is not inspected, so the splash
    // proceeds either way.
    awaitingOverlayPermission = false
    // Guards against starting the splash twice, since onResume may already have run initViews
    // before this result arrives.
    if (!viewsInitialized) {
      initViews()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    AppLog.i(TAG, "onCreate")

    AppLog.i(TAG, SystemPropertiesUtils.getDeviceDetails())

    setContentView(R.layout.activity_main)

    // Request overlay permission on first launch for non-Amazon devices.
    if (isFirstLaunch() && needsOverlayPermission()) {
      showOverlayPermissionDialog()
    }
  }

  override fun onResume() {
    super.onResume()
    AppLog.i(TAG, "onResume")
    // onResume runs right after onCreate, so without the awaiting check the splash would start
    // behind the permission dialog and launch the player before the user answers.
    if (!viewsInitialized && !awaitingOverlayPermission) {
      initViews()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Prevents the delayed launch from starting the player after this activity is gone, for
    // example when it is destroyed within the 400 ms splash.
    handler.removeCallbacks(launchRunnable)
  }

  /**
   * Check if we need to request overlay permission.
   * Returns false on Amazon devices.
   */
  private fun needsOverlayPermission(): Boolean {
    // Amazon devices are skipped entirely, regardless of API level or current grant state.
    if ("Amazon".equals(Build.MANUFACTURER, ignoreCase = true)) {
      return false
    }
    // Below API 23 overlay drawing needs no runtime grant, so no request is made there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        !Settings.canDrawOverlays(this)
  }

  /**
   * Check if this is the first launch of the app.
   */
  private fun isFirstLaunch(): Boolean {
    val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // Defaults to true when the key has never been written, so a fresh install counts as a first
    // launch.
    val isFirstLaunch = prefs.getBoolean("isFirstLaunch", true)
    AppLog.i(TAG, "isFirstLaunch: $isFirstLaunch")
    return isFirstLaunch
  }

  /**
   * Show dialog explaining why overlay permission is needed.
   */
  private fun showOverlayPermissionDialog() {
    AppLog.i(TAG, "showOverlayPermissionDialog")
    // Set before the dialog shows so an onResume during the dialog does not start the splash.
    awaitingOverlayPermission = true
    DialogUtils.createTvDialog(
      this,
      getString(R.string.PERMISSION_REQUIRED),
      getString(R.string.OVERLAY_PERMISSION_MESSAGE),
      getString(R.string.YES),
      null,
      false,
      object : DialogUtils.DialogCallback {
        override fun onPositiveClick() {
          val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
          )
          // Some devices, often TV builds, ship no settings screen for this action; without this
          // check the launch would throw.
          if (intent.resolveActivity(packageManager) != null) {
            try {
              overlayPermissionLauncher.launch(intent)
            } catch (e: Exception) {
              AppLog.e(TAG, "Failed to launch overlay permission settings", e)
              // On any failure the flag is cleared and the splash starts at once, so the app never
              // stays stuck on the dialog.
              awaitingOverlayPermission = false
              initViews()
            }
          } else {
            AppLog.w(TAG, "No activity found to handle overlay permission intent.")
            awaitingOverlayPermission = false
            initViews()
          }
        }
      }
    ).show()
  }

  /**
   * Initialize views and start splash screen animation.
   * After the animation duration, launch WebViewActivity.
   */
  private fun initViews() {
    AppLog.d(TAG, "initViews called")
    // Set first so the result callback and onResume cannot start a second splash and post a second
    // launch.
    viewsInitialized = true

    // Mark that the user has launched the app at least once.
    if (isFirstLaunch()) {
      val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
      with(prefs.edit()) {
        putBoolean("isFirstLaunch", false)
        apply()
      }
    }

    // Keep screen on during splash screen and subsequent WebView loading.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Apply a quick fade-in animation to the logo for smoother UX
    val logoView = findViewById<ImageView>(R.id.ivLogo)
    logoView?.let {
      val fadeIn = AlphaAnimation(0f, 1f).apply {
        // The fade lasts the same 400 ms as the launch delay, so the logo is fully visible just as
        // the player starts.
        duration = SPLASH_DELAY_MS
      }
      it.startAnimation(fadeIn)
    }

    // Launch after the splash delay; the callback is removed in onDestroy
    handler.postDelayed(launchRunnable, SPLASH_DELAY_MS)
  }

  /**
   * Launch the WebViewActivity.
   * Uses IntentUtils for launching by class name.
   */
  private fun launchWebViewActivity() {
    val webViewActivityClassName = getString(R.string.CLASS_WEBVIEW_ACTIVITY)
    AppLog.i(TAG, "Launching WebViewActivity: $webViewActivityClassName")

    if (IntentUtils.launchActivity(this, webViewActivityClassName)) {
      // Finished only on success, so on failure this activity stays to host the error dialog.
      finish()
    } else {
      // Log the error and show an error message
      AppLog.e(TAG, "Failed to launch WebViewActivity: $webViewActivityClassName")
      showLaunchErrorDialog(webViewActivityClassName)
    }
  }

  /**
   * Show an error dialog when activity launch fails.
   */
  private fun showLaunchErrorDialog(className: String) {
    DialogUtils.createTvDialog(
      this,
      "Configuration Error",
      "Failed to launch activity:\n$className\n\nPlease verify the CLASS_WEBVIEW_ACTIVITY resource is configured correctly.",
      "Retry",
      "Exit",
      false,
      object : DialogUtils.DialogCallback {
        override fun onPositiveClick() {
          AppLog.i(TAG, "User requested retry")
          // Retries straight away with no delay; each failure shows a new dialog.
          launchWebViewActivity()
        }
        override fun onNegativeClick() {
          AppLog.i(TAG, "User chose to exit")
          // Also removes the task from recents, so the app fully exits rather than just closing
          // this screen.
          finishAndRemoveTask()
        }
      }
    ).show()
  }
}
