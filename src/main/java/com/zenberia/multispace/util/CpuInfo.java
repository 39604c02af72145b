/*
 * Gets the CPU name from a native method in the cpuinfo_x86 library and caches it in static
 * fields. getRawCpuName trims the native result, or yields "" on failure. getCpuName builds a
 * shortened form from that raw value.
 */
package com.zenberia.multispace.util;

import android.text.TextUtils;

import com.unity3d.tools.device.log.Logger;

/*
 * Used to obtain CPU information
 */
public class CpuInfo {
    private static final String TAG = "cpuinfo";
    private static String cpuName;
    private static String rawCpuName;

    public static String getCpuName() {
        if (TextUtils.isEmpty(cpuName)) {
            cpuName = getRawCpuName();

            if (!TextUtils.isEmpty(cpuName)) {
                // Each replaceFirst handles only the first match. For example, "Vendor(R)
                // Model(TM) CPU X @ 2.0GHz" becomes "Vendor Model X @ 2.0GHz" after the first two
                // steps and "Vendor Model X" after the third.
                cpuName = cpuName.replaceFirst("\\s*\\(R\\)\\s*", " ");
                cpuName = cpuName.replaceFirst("\\s*\\(TM\\)\\s*CPU\\s*", " ");
                cpuName = cpuName.replaceFirst("\\s*@.*$", "");
            }
        }

        return cpuName;
    }

    public static String getRawCpuName() {
        // An empty cached value counts as not loaded. After a failure, the library load and native
        // call are retried on every call.
        if (TextUtils.isEmpty(rawCpuName)) {
            try {
                System.loadLibrary("cpuinfo_x86");
                rawCpuName = getIntelCpuName();
            } catch (Throwable e) {
                Logger.logError(TAG, e);
            }

            if (!TextUtils.isEmpty(rawCpuName)) {
                rawCpuName = rawCpuName.trim();
            } else {
                rawCpuName = "";
            }
        }
        return rawCpuName;
    }

    private static native String getIntelCpuName();
}
