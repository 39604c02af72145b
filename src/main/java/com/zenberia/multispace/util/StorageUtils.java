package com.zenberia.multispace.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.tools.device.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sizes and paths of the device's storage volumes.
 */
public class StorageUtils {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Root paths of the mounted external volumes, read from the app's external files dirs.
     */
    public static List<String> getStoragePaths() {
        List<String> paths = new ArrayList<>();
        Context context = AppContext.getContext();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int idx = path.indexOf("/Android/data/");
            paths.add(idx > 0 ? path.substring(0, idx) : path);
        }
        return paths;
    }

    // Total bytes of the volume holding path; 0 when it can't be read.
    public static long getStorageSize(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    public static long getAvailableSize(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return 0L;
        }
    }

    public static long getTotalRomSize() {
        return getStorageSize(Environment.getDataDirectory().getAbsolutePath());
    }
}
