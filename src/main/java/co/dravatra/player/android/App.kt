package co.dravatra.player.android

import android.app.Application
import android.os.Build
import co.dravatra.player.android.utils.AppLog
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

/**
 * Application class for the Android player
 * Initializes Firebase Crashlytics and other global services
 */
class App : Application() {
    
    companion object {
        private const val TAG = "App"
    }
    
    override fun onCreate() {
        super.onCreate()
        
        // AppLog is initialized before anything else so the log calls below, including those in
        // the crash handler, have a target.
        AppLog.init(this)
        AppLog.i(TAG, "Application started")
        
        // Initialize Crashlytics
        initCrashlytics()
        
        // Set up global exception handler
        setupUncaughtExceptionHandler()
    }
    
    /**
     * Initialize Firebase Crashlytics with custom keys
     */
    private fun initCrashlytics() {
        try {
            val crashlytics = Firebase.crashlytics
            // A missing package or null versionName yields "unknown" rather than failing the whole
            // Crashlytics setup.
            val appVersion = try {
                packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
            } catch (e: Exception) {
                "unknown"
            }
            
            // Set custom keys for device and app context
            crashlytics.setCustomKey("device_model", Build.MODEL)
            crashlytics.setCustomKey("device_brand", Build.BRAND)
            crashlytics.setCustomKey("device_hardware", Build.HARDWARE)
            crashlytics.setCustomKey("android_sdk", Build.VERSION.SDK_INT)
            crashlytics.setCustomKey("app_version", appVersion)
            
            AppLog.i(TAG, "Crashlytics initialized with version $appVersion")
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to initialize Crashlytics", e)
        }
    }
    
    /**
     * Set up a global uncaught exception handler to log crashes
     */
    private fun setupUncaughtExceptionHandler() {
        // The previous handler is captured before replacing it, so crashes are logged and then
        // still passed on to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
        // Log to AppLog first
        AppLog.e(TAG, "FATAL: Uncaught exception on thread ${thread.name}", exception)
            
            // Call the default handler to terminate the app
            defaultHandler?.uncaughtException(thread, exception) ?: run {
                // With no previous handler the process is killed explicitly; returning from the
                // handler would leave the app running after an uncaught exception.
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(1)
            }
        }
        
        AppLog.i(TAG, "Global exception handler installed")
    }
}
