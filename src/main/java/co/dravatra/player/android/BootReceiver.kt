package co.dravatra.player.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import co.dravatra.player.android.utils.AppLog
import co.dravatra.player.android.utils.IntentUtils
import co.dravatra.player.android.utils.SystemPropertiesUtils
import co.dravatra.player.android.workers.AutoStartWorker

/**
 * The BootReceiver class is responsible for receiving notifications when the system has finished booting.
 * When the boot is complete, this receiver will schedule the AutoStartWorker to enable automatic app launching.
 * It includes logic to avoid auto starting on specific devices like Amazon Signage Sticks.
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     * It checks if the device is supported and then schedules the AutoStartWorker.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // A receiver can run before App.onCreate has initialized AppLog, so it is initialized here
        // as well.
        AppLog.init(context)
        AppLog.i(TAG, "onReceive called intent: ${intent.action}")

        // Skip auto start on Amazon Signage Stick or Geniatech devices
        if (SystemPropertiesUtils.isAmazonSignageStick() || SystemPropertiesUtils.isGeniatech()) {
            AppLog.d(TAG, "Skipping autostart on Amazon Signage Stick or Geniatech devices")
            return
        }

        // Handle triggers:
        // 1. BOOT_COMPLETED - Device is turning on
        // 2. USER_PRESENT - User has unlocked the device
        // 3. SCREEN_ON - Screen is turned on
        // 4. DREAMING_STOPPED - Device is exiting its screensaver/daydream
        when (intent.action) {
            // Several frequent events reach this branch; the unique work name below collapses
            // repeated triggers into one pending job.
            Intent.ACTION_BOOT_COMPLETED, 
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_SCREEN_ON,
            "android.intent.action.DREAMING_STOPPED",
            "co.dravatra.player.android.DEBUG_BOOT" -> {
                // Work is scheduled instead of starting AutoStartService directly;
                // startAutoStartService is kept but not called from here.
                startAutoStartWorker(context, intent)
            }
            else -> AppLog.d(TAG, "Received unhandled intent: ${intent.action}")
        }
    }

    private fun startAutoStartService(context: Context, intent: Intent) {
        AppLog.d(TAG, "startAutoStartService called: ${intent.action}")
        val serviceIntent: Intent? = IntentUtils.createServiceIntent(context, AUTO_START_SERVICE_CLASS_NAME)

        if (serviceIntent == null) {
            AppLog.w(TAG, "AutoStartService intent could not be created (null)")
            return
        }

        // Start the AutoStartService
        try {
            // From Oreo a background start must use startForegroundService, and the service must
            // then call startForeground promptly, which AutoStartService does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O is API 26
                AppLog.d(TAG, "SDK version >= O, calling startForegroundService")
                context.startForegroundService(serviceIntent)
            } else {
                AppLog.d(TAG, "SDK version < O, calling startService")
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to start AutoStartService", e)
        }
    }
    
    private fun startAutoStartWorker(context: Context, intent: Intent) {
        AppLog.d(TAG, "startAutoStartWorker called: ${intent.action}")
        
        // Ensure WorkManager is initialized
        synchronized(BootReceiver::class.java) {
            if (!WorkManager.isInitialized()) {
                AppLog.d(TAG, "Initializing WorkManager manually")
                val configuration = Configuration.Builder()
                    .setMinimumLoggingLevel(Log.INFO)
                    .build()
                WorkManager.initialize(context, configuration)
            }
        }
        
        // The two-second delay lets the triggering event settle before the worker runs.
        val workRequest = OneTimeWorkRequest.Builder(AutoStartWorker::class.java)
            .setInitialDelay(2, java.util.concurrent.TimeUnit.SECONDS)
            .addTag("AutoStartWorker")
            .build()
            
        try {
            // KEEP ignores new requests while one with this name is pending or running, so bursts
            // of SCREEN_ON or USER_PRESENT start it once.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "AutoStartWorker",
                androidx.work.ExistingWorkPolicy.KEEP,
                workRequest
            )
            AppLog.d(TAG, "AutoStartWorker enqueued successfully")
        } catch (e: Exception) {
             AppLog.e(TAG, "Failed to enqueue AutoStartWorker", e)
        }
    }

    companion object {
        private const val TAG = "BootReceiver"
        private const val AUTO_START_SERVICE_CLASS_NAME = "co.dravatra.player.android.AutoStartService"
    }
}
