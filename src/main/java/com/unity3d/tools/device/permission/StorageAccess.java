/*
 * Decides whether the app can use shared external storage. It prefers the Android 11 all-files
 * check, and otherwise probes writability with a marker file in a folder under the external
 * storage root. The probe needs mounted storage, then creates and deletes the marker.
 */
package com.unity3d.tools.device.permission;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.io.File;

public class StorageAccess {

    private static final String PERMISSION_MARKER_FILE = ".ck_file_access_permission";
    private static final String FOLDER_NAME = "multispace";

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static boolean hasAllFilesAccess() {
        try {
            return Environment.isExternalStorageManager();
        } catch (Throwable e) {
            return testWriteAccess();
        }
    }

    public static boolean isStorageMounted() {
        return TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState());
    }

    // Falls back to creating a marker file to check whether external storage is writable
    private static boolean testWriteAccess() {
        if (!isStorageMounted()) {
            return false;
        }

        File appDirectory = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);

        if (!appDirectory.exists()) {
            // A missing folder is created and that success alone is the answer, so the marker is
            // not written on this call.
            return appDirectory.mkdirs();
        }

        File lockFile = new File(appDirectory, PERMISSION_MARKER_FILE);
        boolean result = false;

        try {
            // Any leftover marker is removed first so that createNewFile can succeed.
            deleteFileQuietly(lockFile);
            if (lockFile.createNewFile()) {
                deleteFileQuietly(lockFile);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static boolean deleteFileQuietly(File file) {
        // True when there is nothing to delete or the deletion worked.
        return file == null || !file.exists() || file.delete();
    }

}
