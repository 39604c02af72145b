package com.unity3d.tools.device;

import android.text.TextUtils;

/**
 * Tells this app's main process from its ":suffix" service processes.
 */
public class ProcessUtils {

    public static boolean isMainProcess() {
        return TextUtils.equals(DeviceUtils.getProcessName(), AppContext.getContext().getPackageName());
    }

    public static boolean isServiceProcess() {
        String name = DeviceUtils.getProcessName();
        return name != null && name.startsWith(AppContext.getContext().getPackageName() + ":");
    }
}
