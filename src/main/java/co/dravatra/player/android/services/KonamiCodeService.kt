package co.dravatra.player.android.services

import android.util.Log
import android.view.KeyEvent

/**
 * Service for detecting the Konami Code sequence using D-pad input.
 *
 * Encapsulates the secret code detection logic.
 */
class KonamiCodeService {

  companion object {
    private const val TAG = "KonamiCodeService"

    // Konami Code: Up Up Down Down Left Right Left Right
    private val SECRET_CODE = intArrayOf(
      KeyEvent.KEYCODE_DPAD_UP,
      KeyEvent.KEYCODE_DPAD_UP,
      KeyEvent.KEYCODE_DPAD_DOWN,
      KeyEvent.KEYCODE_DPAD_DOWN,
      KeyEvent.KEYCODE_DPAD_LEFT,
      KeyEvent.KEYCODE_DPAD_RIGHT,
      KeyEvent.KEYCODE_DPAD_LEFT,
      KeyEvent.KEYCODE_DPAD_RIGHT
    )

    /**
     * Longest allowed gap between key presses; a longer pause starts the sequence over.
     */
    private const val CODE_TIMEOUT = 5000L
  }

  interface KonamiCodeListener {
    fun onKonamiCodeDetected()
  }

  private var listener: KonamiCodeListener? = null

  /**
   * Holds the D-pad keys entered so far; compared as a whole once all eight are collected.
   */
  private val currentCode = IntArray(SECRET_CODE.size)
  private var codeIndex = 0
  private var lastKeyTime = 0L

  fun setListener(listener: KonamiCodeListener?) {
    this.listener = listener
  }

  /**
   * Process a key event to detect the Konami code sequence.
   *
   * @param keyCode The key code of the pressed key
   * @param action The key event action (should be ACTION_UP)
   * @return true if the event was consumed as part of the code sequence
   */
  fun processKeyEvent(keyCode: Int, action: Int): Boolean {
    Log.d(TAG, "processKeyEvent: $keyCode action: $action")

    // Only key releases count, so a press and its release are not counted twice.
    if (action != KeyEvent.ACTION_UP) {
      return false
    }

    val currentTime = System.currentTimeMillis()

    // Reset if timeout exceeded
    if (currentTime - lastKeyTime > CODE_TIMEOUT) {
      Log.d(TAG, "Code timeout exceeded, resetting")
      codeIndex = 0
    }
    lastKeyTime = currentTime

    // Check if the key is part of the Konami code
    if (isDpadKey(keyCode)) {
      Log.d(TAG, "DPAD key detected: $codeIndex/${SECRET_CODE.size}")

      // Always true here, since the index resets to 0 upon reaching the size.
      if (codeIndex < SECRET_CODE.size) {
        currentCode[codeIndex] = keyCode
        codeIndex++

        if (codeIndex == SECRET_CODE.size) {
          val isCorrectCode = checkCode()
          Log.d(TAG, "Code sequence complete, correct: $isCorrectCode")

          // A wrong full sequence is only checked after eight keys, not at the first mismatch; a
          // new try then starts from zero.
          if (isCorrectCode) {
            listener?.onKonamiCodeDetected()
          }

          // Reset for next attempt
          codeIndex = 0
        }
        // Every D-pad release is consumed while it is being counted, so callers should not also
        // handle it as navigation.
        return true
      }
    } else {
      // Other keys do not reset progress; only the timeout or reset() clears a partial sequence.
      Log.d(TAG, "Non-DPAD key: $keyCode")
    }

    return false
  }

  /**
   * Check if the entered code matches the secret code.
   */
  private fun checkCode(): Boolean {
    for (i in SECRET_CODE.indices) {
      if (currentCode[i] != SECRET_CODE[i]) {
        return false
      }
    }
    return true
  }

  /**
   * Reset the code detection state.
   */
  fun reset() {
    codeIndex = 0
    lastKeyTime = 0L
    Log.d(TAG, "Konami code sequence reset")
  }

  private fun isDpadKey(keyCode: Int): Boolean {
    return keyCode == KeyEvent.KEYCODE_DPAD_UP ||
           keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
           keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
           keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
  }
}
