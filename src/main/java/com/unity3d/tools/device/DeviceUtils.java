package com.unity3d.tools.device;

import android.app.Application;
import android.os.Build;

/**
 * Process information.
 */
public class DeviceUtils {

    /**
     * The name of the current process, from /proc/self/cmdline before API 28.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        String cmdline = FileUtil.readFile("/proc/self/cmdline");
        return cmdline == null ? null : cmdline.trim().replace("\0", "");
    }
}
