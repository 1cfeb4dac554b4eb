package co.dravatra.player.android.utils

import android.content.Context
import android.content.Intent

/**
 * Utility class to safely create Intents with dynamic class loading
 * Prevents build-time dependency on runtime-only classes
 *
 */
object IntentUtils {

    /**
     * Safely create an Intent for the given class name
     * @param context The context
     * @param className The full class name (e.g., "com.dravatra.signage.ScreenWalkieTalkieService")
     * @return Intent if class exists, null otherwise
     */
    fun createIntent(context: Context, className: String): Intent? {
        // Returns null rather than throwing when the class cannot be loaded, so callers must check
        // the result.
        return try {
            val clazz = Class.forName(className)
            Intent(context, clazz)
        } catch (e: ClassNotFoundException) {
            AppLog.e("IntentUtils", "Class not found: $className", e)
            null
        } catch (e: Exception) {
            AppLog.e("IntentUtils", "Failed to create intent for: $className", e)
            null
        }
    }

    /**
     * Safely create a service Intent for the given class name
     * @param context The context
     * @param className The full service class name
     * @return Intent if class exists, null otherwise
     */
    fun createServiceIntent(context: Context, className: String): Intent? {
        // Builds the same explicit intent as createIntent; starting it as a service is left to the
        // caller.
        return createIntent(context, className)
    }

    /**
     * Safely launch an activity by class name
     * @param context The context
     * @param className The full activity class name
     * @param intentModifier Optional function to modify the intent before launch
     * @return true if launched successfully, false otherwise
     */
    fun launchActivity(
        context: Context,
        className: String,
        intentModifier: ((Intent) -> Unit)? = null
    ): Boolean {
        // Any exception from the modifier or from startActivity is logged and turned into false.
        return try {
            val intent = createIntent(context, className)
            if (intent != null) {
                // The modifier runs after the class check and before launch, so a missing class
                // never reaches it.
                intentModifier?.invoke(intent)
                context.startActivity(intent)
                AppLog.d("IntentUtils", "Successfully launched activity: $className")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            AppLog.e("IntentUtils", "Failed to launch activity: $className", e)
            false
        }
    }
}
