/*
 * Mirrors every log call to Logcat and, once init has run, appends it to a size-rotated file in a
 * "logs" folder. On API 24 and later that folder is in device-protected storage, and on older
 * versions it is in normal app storage. One lock guards setup, rotation and appends. Before init,
 * file output is silently skipped.
 */
package co.dravatra.player.android.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object AppLog {
    private const val DIR_NAME = "logs"
    private const val BASE_NAME = "app.log"
    private const val MAX_BYTES = 1_000_000
    private const val MAX_BACKUPS = 5

    /**
     * Reentrant so that init, which already holds the lock, can call writeLine and take the lock
     * again without deadlocking.
     */
    private val lock = ReentrantLock()

    @Volatile private var file: File? = null

    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside writeLine while the lock is
     * held.
     */
    private val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    fun init(context: Context) {
        lock.withLock {
            // Repeat calls keep the first file and write no second STARTED line.
            if (file != null) return
            val base = if (Build.VERSION.SDK_INT >= 24) {
                context.createDeviceProtectedStorageContext()
            } else context
            val dir = File(base.filesDir, DIR_NAME).apply { mkdirs() }
            file = File(dir, BASE_NAME)
            writeLine("INFO", "AppLog", "---- STARTED (${deviceSummary()})  ---- ")
        }
    }

    fun i(tag: String, msg: String) { Log.i(tag, msg); writeLine("INFO", tag, msg) }
    fun d(tag: String, msg: String) { Log.d(tag, msg); writeLine("DEBUG", tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg); writeLine("WARN", tag, msg) }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (tr != null) Log.e(tag, msg, tr) else Log.e(tag, msg)
        writeLine("ERROR", tag, msg, tr)
    }

    private fun writeLine(level: String, tag: String, msg: String, tr: Throwable? = null) {
        lock.withLock {
            // Before init, the line reaches Logcat only.
            val f = file ?: return
            try {
                // The size check runs before the append, so the file can pass MAX_BYTES by one
                // entry. For example, at 999,990 bytes a 200-byte line brings it to 1,000,190, and
                // the next write rolls it.
                rollIfNeeded(f)
                val line = "${ts.format(Date())} $level/$tag: $msg"
                FileWriter(f, true).use { w ->
                    w.appendLine(line)
                    if (tr != null) w.appendLine(Log.getStackTraceString(tr))
                }
            } catch (t: Throwable) {
                // File errors are reported only to Logcat and never rethrown, so a logging call
                // does not throw.
                Log.e("AppLog", "File logging failed", t)
            }
        }
    }

    private fun rollIfNeeded(f: File) {
        // Below the limit nothing moves. At or above it, app.log.5 is deleted and the others shift
        // up by one, keeping at most MAX_BACKUPS old files.
        if (f.length() < MAX_BYTES) return
        val oldest = File(f.parentFile, "$BASE_NAME.$MAX_BACKUPS").takeIf { it.exists() }
        oldest?.delete()
        // Counting down means each rename target has just been vacated: .4 becomes .5 before .3
        // becomes .4.
        for (i in MAX_BACKUPS - 1 downTo 1) {
            val src = File(f.parentFile, "$BASE_NAME.$i")
            if (src.exists()) src.renameTo(File(f.parentFile, "$BASE_NAME.${i + 1}"))
        }
        if (f.exists()) f.renameTo(File(f.parentFile, "$BASE_NAME.1"))
        f.createNewFile()
    }

    private fun deviceSummary(): String =
        "hardware=${Build.HARDWARE} brand=${Build.BRAND} " +
                "model=${Build.MODEL} sdk=${Build.VERSION.SDK_INT} " +
                "fingerprint=${Build.FINGERPRINT.take(40)}..."
}
