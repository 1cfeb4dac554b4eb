/*
 * Builds a platform AlertDialog with a title, message and one or two buttons, each forwarding its
 * click to a caller-supplied callback. The dialog is only created, not shown, so the caller must
 * call show on it.
 */
package co.dravatra.player.android.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {
    public interface DialogCallback {
        void onPositiveClick();
        default void onNegativeClick() {}
    }

    public static AlertDialog createTvDialog(Context context, String title, String message, String positiveText, String negativeText, boolean cancelable, DialogCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, (dialog, which) -> callback.onPositiveClick())
                .setCancelable(cancelable);

        // A null negativeText leaves only the positive button, so onNegativeClick is never called
        // in that case.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> callback.onNegativeClick());
        }

        return builder.create();
    }
}
