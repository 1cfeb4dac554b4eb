/*
 * Reads and writes Android system properties by reflecting on the hidden
 * android.os.SystemProperties class, and derives device facts from them: a serial number, a
 * readable device summary, the model, and matches against model ids held in Constants. Reflection
 * failures are caught and turned into null or a default rather than thrown, so callers of
 * getProperty and getModel must handle null. It also reports the app's label and version name from
 * the Context's package data.
 */
package co.dravatra.player.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

import co.dravatra.player.android.Constants;

public class SystemPropertiesUtils {
    private static final String TAG = "SystemPropertiesUtils";

    // android.os.SystemProperties is a hidden API, so it is reached through reflection.
    public static String getProperty(String key) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class);
            // The receiver is null because get is static; any lookup or invocation failure lands
            // in the catch and yields null.
            return (String) method.invoke(null, key);
        } catch (Exception e) {
            Log.e(TAG, "Error getting system property " + key + " ", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any failure is only printed, so the caller gets no signal that the value was not set.
     */
    public static void setProperty(String key, String value) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("set", String.class, String.class);
            method.invoke(null, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("getInt", String.class, int.class);
            // The reflected int comes back boxed as Integer; on any failure control falls through
            // to return defaultValue.
            return (Integer) method.invoke(null, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static String getSerialNumber() {
        String finger = getProperty("ro.build.fingerprint");
        // A fingerprint containing emu64a returns the fixed string emulator before ro.serialno is
        // ever read.
        if (finger != null && finger.contains("emu64a")) {
            return "emulator";
        }

        String serialNumber = getProperty("ro.serialno");
        // Both a missing and an empty property map to the empty string, so this method never
        // returns null.
        if (serialNumber == null || serialNumber.isEmpty()) {
            return "";
        }
        return serialNumber;

    }

    public static String getDeviceDetails() {
        String model = getProperty("ro.product.model");
        String manufacturer = getProperty("ro.product.manufacturer");
        String hardware = getProperty("ro.hardware");
        String fingerprint = getProperty("ro.build.fingerprint");
        // Each missing property prints as Unknown, giving four newline-separated lines such as
        // "Model: Unknown".
        return "Hardware: " + (hardware != null ? hardware : "Unknown") + "\n" +
                "Model: " + (model != null ? model : "Unknown") + "\n" +
                "Manufacturer: " + (manufacturer != null ? manufacturer : "Unknown") + "\n" +
                "Fingerprint: " + (fingerprint != null ? fingerprint : "Unknown");
    }

    public static String getModel() {
        return getProperty("ro.product.model");
    }

    public static String getAppName(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means there is no string resource, so the raw nonLocalizedLabel is used
        // instead.
        if (labelRes == 0) {
            return context.getApplicationInfo().nonLocalizedLabel.toString();
        } else {
            return context.getString(labelRes);
        }
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting app version", e);
            return "Unknown";
        }
    }

    public static boolean isAmazonSignageStick() {
        String model = getModel();
        if (model == null) {
            return false;
        }

        for (String id : Constants.AMAZON_SIGNAGE_STICK_MODEL_IDS) {
            // Substring match: any listed id appearing anywhere in the model counts as a hit.
            if (model.contains(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGeniatech() {
        String model = getModel();
        if (model == null) {
            return false;
        }

        // Unlike the substring match above, the whole trimmed model must equal the id, ignoring
        // case.
        return Constants.GENIATECH_MODEL_ID.equalsIgnoreCase(model.trim());
    }
}
