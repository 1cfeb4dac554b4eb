/*
 * Keeps the app alive as a foreground service that opens the activity named by the
 * CLASS_MAIN_ACTIVITY string resource. onCreate first promotes the service to the foreground with
 * an ongoing, low-priority notification, asking for the special-use type on Q and later and
 * retrying without a type if that is refused. Every onStartCommand delivery then launches the
 * activity again and returns START_STICKY. The notification's tap target, title and icon are
 * looked up by name at runtime, and each has a fallback.
 */
package co.dravatra.player.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import co.dravatra.player.android.utils.AppLog
import co.dravatra.player.android.utils.IntentUtils

class AutoStartService : Service() {

    companion object {
        private const val TAG = "AutoStartService"
        /**
         * Every startForeground call uses this one ID, so the fallback path posts the same
         * notification slot rather than a second one.
         */
        private const val ONGOING_NOTIFICATION_ID = 1
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.d(TAG, "onCreate called")
        // Create a notification to start the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Running this in onCreate promotes the service once per instance, before the
                // first onStartCommand launches the activity.
                startForeground(ONGOING_NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } catch (e: SecurityException) {
                AppLog.w(TAG, "SPECIAL_USE foreground service type not permitted; falling back.")
                // The retry drops the service type and uses the same notification.
                startForeground(ONGOING_NOTIFICATION_ID, createNotification())
            }
        } else {
            startForeground(ONGOING_NOTIFICATION_ID, createNotification())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.d(TAG, "onStartCommand called")
        
        // The service has started, and is in the foreground.
        // Now, launch the main activity of the application.
        launchMainActivity()

        // Return START_STICKY to indicate that the service should be restarted by the
        // Android system if it's killed by the OS due to resource constraints.
        return START_STICKY
    }

    private fun launchMainActivity() {
        val className = getString(R.string.CLASS_MAIN_ACTIVITY)
        AppLog.d(TAG, "Starting MainActivity: $className")
        
        // Activity launch errors are not thrown here; the returned boolean is the only signal, so
        // a failure is just logged and the service stays in the foreground.
        val success = IntentUtils.launchActivity(this, className) { intent ->
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
            // START_FROM_SERVICE signals MainActivity that it was launched by the service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("START_FROM_SERVICE", true)
        }
        
        if (!success) {
            AppLog.w(TAG, "Failed to launch MainActivity")
        }
    }

    private fun createNotification(): Notification {
        // Below Oreo the builder still receives the same ID string, but without a channel it has
        // no effect.
        val notificationChannelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("auto_start_service", "Auto Start Service")
        } else {
            // If below Oreo, don't use channel
            "auto_start_service"
        }

        val className = getString(R.string.CLASS_MAIN_ACTIVITY)
        // Tap target falls back in three steps: an explicit intent for the configured class, then
        // the package's launcher intent, then a bare intent with only CATEGORY_DEFAULT.
        val launchIntent = IntentUtils.createIntent(this, className) 
            ?: (packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent().apply { addCategory(Intent.CATEGORY_DEFAULT) })

        // Android 12 and later require a mutability flag, and nothing needs to fill in this intent
        // later, so it is immutable.
        val pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)

        val appName = try {
            // A missing APP_NAME makes getIdentifier return 0, getString(0) then throws, and the
            // title becomes "Player".
            getString(getResourceId("string", "APP_NAME"))
        } catch (e: Exception) {
            AppLog.w(TAG, "APP_NAME string not found; using fallback: ${e.message}")
            "Player"
        }

        val iconResourceId = try {
            // getIdentifier signals a missing icon by returning 0 rather than throwing, so the 0
            // check below is what actually selects the system info icon.
            getResourceId("mipmap", "icon")
        } catch (e: Exception) {
            0 // Resource not found
        }

        val smallIconId = if (iconResourceId != 0) iconResourceId else android.R.drawable.ic_dialog_info
        
        // PRIORITY_MIN only applies before Oreo; from Oreo on, the IMPORTANCE_LOW channel decides
        // how the notification is shown.
        val builder = NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle(appName)
            .setContentText("Ensuring app is running")
            .setSmallIcon(smallIconId)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)

        return builder.build()
    }
    
    private fun getResourceId(defType: String, resName: String): Int {
        return resources.getIdentifier(resName, defType, packageName)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val chan = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not add a duplicate, so calling this for
        // every notification is harmless.
        service.createNotificationChannel(chan)
        return channelId
    }


    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.d(TAG, "onDestroy called. Service is being destroyed.")
    }
}
