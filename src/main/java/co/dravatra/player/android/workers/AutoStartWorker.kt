/*
 * Runs as a WorkManager job that brings the main activity to the front. doWork reads the activity
 * class name from a string resource, gets an intent from IntentUtils, adds launch flags and an
 * extra, wraps it in an immutable PendingIntent and sends it. A null intent or any thrown
 * exception ends the job with failure, so it is not retried.
 */
package co.dravatra.player.android.workers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import co.dravatra.player.android.R
import co.dravatra.player.android.utils.AppLog
import co.dravatra.player.android.utils.IntentUtils

// Worker that launches MainActivity through a PendingIntent
class AutoStartWorker(context: Context, workerParams: WorkerParameters) : 
    Worker(context, workerParams) {
    
    companion object {
        private const val TAG = "AutoStartWorker"
    }
    
    override fun doWork(): Result {
        return try {
            AppLog.d(TAG, "AutoStartWorker started")
            
            // Resolve the MainActivity class name from resources and build the intent via IntentUtils
            val mainActivityClass = applicationContext.getString(R.string.CLASS_MAIN_ACTIVITY)
            AppLog.d(TAG, "Creating intent for MainActivity: $mainActivityClass")
            
            // createIntent can return null, which leads to the else branch below.
            val intent = IntentUtils.createIntent(applicationContext, mainActivityClass)
            if (intent != null) {
                // Set up the intent properly
                intent.apply {
                    // A worker has no activity context, so starting an activity requires a new
                    // task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("START_FROM_WORKER", true)
                }
                
                // Launch through a PendingIntent built on the application context
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                AppLog.d(TAG, "Starting MainActivity from Worker using PendingIntent")
                // If the PendingIntent was cancelled, send() throws, and the catch below reports
                // failure.
                pendingIntent.send()
                AppLog.d(TAG, "MainActivity PendingIntent sent successfully from Worker")
                
                Result.success()                
            } else {
                AppLog.e(TAG, "Failed to create intent for MainActivity: $mainActivityClass")
                Result.failure()
            }
            
        } catch (e: Exception) {
            AppLog.e(TAG, "Failed to start MainActivity from Worker", e)
            Result.failure()
        }
    }
}
