/*
 * Checks whether the running Android release reaches a target, falling back to the preview
 * codename when the SDK level sits just below it.
 */
package co.melvono.whats.payload;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.Locale;

public class AndroidVersion {

    public static boolean isCodenameAtLeast(String targetCodename, String deviceCodename) {
        // A final release reports REL, so the preview comparison does not apply.
        if ("REL".equals(deviceCodename)) {
            return false;
        }
        // Case-insensitive string order: a device codename TIRAMISU against the target Tiramisu
        // compares equal and returns true.
        return deviceCodename.toUpperCase(Locale.ROOT).compareTo(targetCodename.toUpperCase(Locale.ROOT)) >= 0;
    }

    public static boolean isAtLeastAndroid13() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            return isCodenameAtLeast("Tiramisu", Build.VERSION.CODENAME);
        }
        return false;
    }

    @Deprecated
    @SuppressLint("RestrictedApi")
    public static boolean isAtLeastAndroid12() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return isCodenameAtLeast("S", Build.VERSION.CODENAME);
        }
        return false;
    }
}
