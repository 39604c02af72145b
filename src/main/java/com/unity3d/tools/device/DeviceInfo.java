package com.unity3d.tools.device;

import android.os.Build;
import android.provider.Settings;

/**
 * Device identity and ABI.
 */
public class DeviceInfo {
    private static String sMid;

    /**
     * The machine id: the device's ANDROID_ID, "" when it has none.
     */
    public static String getMid() {
        if (sMid == null) {
            String id = Settings.Secure.getString(AppContext.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            sMid = id != null ? id : "";
        }
        return sMid;
    }

    public static String getMachineId() {
        return getMid();
    }

    public static boolean isX86() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
    }
}
