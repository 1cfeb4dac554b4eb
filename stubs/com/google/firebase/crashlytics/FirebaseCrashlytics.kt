/*
 * Stand-in for Firebase Crashlytics, a crash-reporting service that needs a Firebase project's
 * config and Google's servers. Keeps the custom keys and recorded exceptions in memory, where a
 * test can read them, and logs them instead of sending them.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

  val customKeys: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()
  val recordedExceptions: MutableList<Throwable> = java.util.concurrent.CopyOnWriteArrayList()

  fun setCustomKey(key: String, value: String) = putKey(key, value)

  fun setCustomKey(key: String, value: Int) = putKey(key, value)

  fun recordException(throwable: Throwable) {
    Log.w(TAG, "recordException", throwable)
    recordedExceptions.add(throwable)
  }

  private fun putKey(key: String, value: Any) {
    Log.i(TAG, "setCustomKey $key=$value")
    customKeys[key] = value
  }

  companion object {
    private const val TAG = "FirebaseCrashlytics"
    private val instance = FirebaseCrashlytics()

    /**
     * Needs no FirebaseApp here. The real one throws without one.
     */
    @JvmStatic
    fun getInstance(): FirebaseCrashlytics = instance
  }
}
