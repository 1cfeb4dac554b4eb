package co.dravatra.player.android

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import co.dravatra.player.android.utils.AppLog
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import org.json.JSONObject

/**
 * Bridge exposed to JavaScript for Android-specific features.
 * Provides structured metrics, logging, and error reporting to Android Logcat and Firebase Crashlytics.
 */
class DravatraBridge(private val context: Context) {

    companion object {
        private const val TAG = "DravatraBridge"
        /**
         * The name under which this object is expected to be exposed to page JavaScript.
         */
        const val BRIDGE_NAME = "DravatraAndroidBridge"
    }

    /**
     * Returns memory metrics as a JSON string.
     * Example: {"total_mb": 1024, "available_mb": 512, "low_memory": false, "threshold_mb": 128}
     */
    @JavascriptInterface
    fun getMemoryMetrics(): String {
        // Every getter returns a JSON string on failure too, with an "error" key, so callers on
        // the JavaScript side always get parseable output.
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            val json = JSONObject().apply {
                // Byte counts are divided down to whole megabytes, truncating; for example
                // 2147483648 bytes becomes 2048.
                put("total_mb", memoryInfo.totalMem / (1024 * 1024))
                put("available_mb", memoryInfo.availMem / (1024 * 1024))
                put("low_memory", memoryInfo.lowMemory)
                // threshold is the available-memory level at which the system considers memory
                // low.
                put("threshold_mb", memoryInfo.threshold / (1024 * 1024))
            }
            return json.toString()
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to get memory metrics", e)
            return JSONObject().apply {
                put("error", e.message ?: "Unknown error")
            }.toString()
        }
    }

    /**
     * Returns detailed device information.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        try {
            val version = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
            } catch (e: Exception) { 
                AppLog.e(TAG, "Failed to get app version", e)
                "unknown" 
            }

            val json = JSONObject().apply {
                put("model", Build.MODEL)
                put("brand", Build.BRAND)
                put("hardware", Build.HARDWARE)
                put("sdk_version", Build.VERSION.SDK_INT)
                put("app_version", version)
            }
            return json.toString()
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to get device info", e)
            return JSONObject().apply {
                put("error", e.message ?: "Unknown error")
            }.toString()
        }
    }

    /**
     * Reports a JavaScript error to Firebase Crashlytics.
     */
    @JavascriptInterface
    fun reportError(message: String, stack: String) {
        // The error is logged locally first so it is kept even if the Crashlytics call fails.
        AppLog.e(TAG, "JS Error: $message\n$stack")
        try {
            val crashlytics = Firebase.crashlytics
            // Only the latest message is kept in this key; each report overwrites the previous
            // one.
            crashlytics.setCustomKey("js_error_message", message)
            // The JavaScript stack is carried in the message text; the recorded exception's own
            // stack trace is the native call site.
            crashlytics.recordException(RuntimeException("JS Error: $message\n$stack"))
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to report error to Crashlytics", e)
        }
    }

    /**
     * Sets the screen identifiers (IDX and UUID) in Firebase Crashlytics for better debugging.
     * These values will be included in all subsequent crash reports.
     *
     * @param screenIdx The screen index identifier
     * @param screenUuid The screen UUID identifier
     */
    @JavascriptInterface
    fun setScreenId(screenIdx: String, screenUuid: String) {
        try {
            val crashlytics = Firebase.crashlytics
            // Custom keys persist for the process, so later crash and error reports carry these
            // values.
            crashlytics.setCustomKey("screen_idx", screenIdx)
            crashlytics.setCustomKey("screen_uuid", screenUuid)
            AppLog.d(TAG, "Screen ID set: $screenIdx")
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to set screen ID", e)
        }
    }

    /**
     * Redirects JavaScript logs to Android Logcat.
     */
    @JavascriptInterface
    fun log(level: String, tag: String, message: String) {
        // Level matching ignores case; an unknown level is logged at debug.
        when (level.lowercase()) {
            "debug" -> AppLog.d(tag, message)
            "info" -> AppLog.i(tag, message)
            "warn" -> AppLog.w(tag, message)
            "error" -> AppLog.e(tag, message)
            else -> AppLog.d(tag, message)
        }
    }
}
