/*
 * Reads device facts for the rest of the app: system properties through the getprop shell command,
 * whether the ROM is MIUI, whether the CPU is one of four listed MediaTek parts with dual-SIM
 * support turned on, and the kernel version string. isMiui and isMtkPlatform build on
 * getSystemProperty, and isMiui is the only method that keeps state, in a static cache.
 */
package com.unity3d.tools.device;

import android.text.TextUtils;

import com.unity3d.tools.device.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SystemUtil {
    private static final String TAG = "SystemUtil";

    /**
     * Stays null until isMiui reaches its version-code check; after that it holds the answer for
     * later calls.
     */
    private static Boolean miuiCache = null;

    /**
     * Runs "getprop" as a child process and returns its output through FileUtil.readStream. A null
     * or empty property, or any Throwable from starting or reading the process, leaves the result
     * null, and the outcome is logged either way.
     */
    public static String getSystemProperty(String property) { 
        String result = null;
        if (!TextUtils.isEmpty(property)) {
            try {
                Process prop = Runtime.getRuntime().exec("getprop " + property);
                result = FileUtil.readStream(prop.getInputStream());
            } catch (Throwable e) {
                Logger.e(TAG, "Unable to read sysprop " + property, e);
            }
        }

        Logger.i(TAG, "getSystemProperty: " + property + " = " + result);

        return result;
    }

    public static boolean isMiui() {
        if (miuiCache != null) {
            return miuiCache;
        }

        // A non-empty version name returns true at once without filling miuiCache, so only the
        // version-code path stores an answer.
        String miui = getSystemProperty("ro.miui.ui.version.name"); 
        if (!TextUtils.isEmpty(miui)) {
            return true;
        }

        miuiCache = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code")); 
        return miuiCache;
    }

    public static boolean isMtkPlatform() {
        BufferedReader reader = null;
        boolean result = false;
        String platform[] = {"mt6575", "mt6573", "mt6577", "mt6589"};
        try {

            FileReader fr = new FileReader("/proc/cpuinfo");
            reader = new BufferedReader(fr);
            String str = "";
            // Each line is lowercased, so "Hardware : MT6589" becomes "hardware : mt6589".
            // Splitting on ":" puts " mt6589" at index 1, and trimming it gives a match.
            while ((str = reader.readLine()) != null) {
                str = str.toLowerCase();
                if (str.contains("hardware")) {
                    String cpuinfo[] = str.split(":");
                    if (cpuinfo == null || cpuinfo.length < 2) {
                        continue;
                    }
                    String deviceSoc = cpuinfo[1].toLowerCase().trim();
                    for (String soc : platform) {
                        if (soc.equals(deviceSoc)) {
                            // parseBoolean is true only for "true" in any case and false for null,
                            // so a matching SoC still gives false unless the property says true.
                            // The break leaves only the SoC loop, so later hardware lines are
                            // still checked.
                            result = Boolean.parseBoolean(getSystemProperty("ro.mediatek.gemini_support"));
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "read cpu info file exception : ", e);
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.e(TAG, "close cpu info file exception : ", e);
                }
            }
        }
        return result;
    }
    public static String getKernelVersion() {
        String result = "";
        // Yields an empty string when the file read returns null; otherwise every newline is
        // stripped so the version comes back as one line.
        String kernelVersion = FileUtil.readFile("/proc/version");
        if (kernelVersion != null) {
            result = kernelVersion.replaceAll("\n", "");
        }
        return result;
    }
}
