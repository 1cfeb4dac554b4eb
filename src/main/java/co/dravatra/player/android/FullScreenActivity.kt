package co.dravatra.player.android

import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Base of the player's activities: keeps immersive full-screen mode throughout the lifecycle.
 * The system bars are hidden again whenever the activity resumes or its window regains focus,
 * and a swipe only shows them for a moment.
 */
abstract class FullScreenActivity : ComponentActivity() {

  /**
   * Hiding here covers returning to the activity. Window focus returning without a resume is
   * handled below.
   */
  override fun onResume() {
    super.onResume()
    hideSystemBars()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      hideSystemBars()
    }
  }

  private fun hideSystemBars() {
    WindowCompat.getInsetsController(window, window.decorView).apply {
      // Set before hiding, so a swipe shows the bars only for a moment and never leaves them
      // shown.
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      hide(WindowInsetsCompat.Type.systemBars())
    }
  }
}
