/*
 * Checks runtime permissions, notification access and storage access for the app's own package,
 * and builds the intent that opens this app's system settings page. Single-permission checks go
 * through the PackageManager; arePermissionsGranted and hasStoragePermission combine them, and
 * storage switches to the all-files access check on Android 11 and later. Below Android 6 every
 * permission reports as granted.
 */
package com.unity3d.tools.device.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.tools.device.AppContext;

public class PermissionUtils {

    public static boolean isPermissionGranted(String permission) {
        // An empty or null permission name counts as granted.
        if (TextUtils.isEmpty(permission)) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        try {
            Context context = AppContext.getContext();
            int result = context.getPackageManager().checkPermission(permission, context.getPackageName());
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean areNotificationsEnabled() {
        Context context = AppContext.getContext();
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static Intent createAppSettingsIntent() {
        Intent intent = new Intent();
        // NEW_TASK lets a context that is not an activity start this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme URI selects this app's own details page.
        Uri uri = Uri.fromParts("package", AppContext.getContext().getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    public static boolean arePermissionsGranted(String[] permissions) {
        // Stops at the first denied entry; an empty array yields true.
        for (String p : permissions) {
            if (!isPermissionGranted(p)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return StorageAccess.hasAllFilesAccess();
        }

        //noinspection deprecation
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    public static void openAppSettings(Context activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(createAppSettingsIntent());
    }

}
