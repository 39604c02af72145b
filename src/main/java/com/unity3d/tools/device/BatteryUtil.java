/*
 * Reads battery state from two sources: the sticky ACTION_BATTERY_CHANGED intent, cached by a
 * receiver, and a battery "uevent" file found under /sys/class/power_supply. Scale, level,
 * temperature, voltage and plug state come from the intent. Full and design capacity come only
 * from the uevent. Current is read from BatteryManager properties on Lollipop and later, with the
 * uevent as fallback. Readings are divided by 1000 until they fit a bound set per helper, so
 * values that devices report in different units land in one range. Both the intent and the uevent
 * file are kept in static fields after the first lookup.
 */
package com.unity3d.tools.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.unity3d.tools.device.log.LogUtil;

import java.io.File;
import java.io.FilenameFilter;

public class BatteryUtil {
    private static final String TAG = "BatteryUtil";

    /**
     * Returns 0 when no battery intent is available or it lacks the extra; the other intent
     * readers below do the same.
     */
    public static int getScale() {
        Intent intent = getBatteryIntent();
        if (intent != null) {
            return intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        }
        return 0;
    }

    public static int getLevel() {
        Intent intent = getBatteryIntent();
        if (intent != null) {
            return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return 0;
    }

    public static int getTemperature() {
        Intent intent = getBatteryIntent();
        if (intent != null) {
            return intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        }
        return 0;
    }

    public static float getTemperatureCelsius() {
        // The float cast before dividing keeps the fraction, so a raw 325 becomes 32.5.
        return (float) getTemperature() / 10;
    }

    public static int getVoltage() {
        Intent intent = getBatteryIntent();
        if (intent != null) {
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // Bounded to ±5500 by normalizeInt: a raw 4231000 becomes 4231, while 3850 is kept as
            // is.
            return normalizeInt(voltage);
        }
        return 0;
    }

    public static int getFullCapacity() {
        // parseIntValue divides by 1000 until the value fits ±9999, so 3000000 becomes 3000; a
        // missing key yields 0.
        String val = readUeventValue("POWER_SUPPLY_CHARGE_FULL=");
        if (!TextUtils.isEmpty(val)) {
            return parseIntValue(val);
        }
        return 0;
    }

    public static int getDesignCapacity() {
        String val = readUeventValue("POWER_SUPPLY_CHARGE_FULL_DESIGN=");
        if (!TextUtils.isEmpty(val)) {
            return parseIntValue(val);
        }
        return 0;
    }

    public static int getLevelPercent() {
        Intent intent = getBatteryIntent();
        if (intent != null) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Guards division by zero; for example, level 45 and scale 50 give 90, with integer
            // division truncating any fraction.
            if (scale > 0) {
                return (level * 100) / scale;
            }
        }
        return 0;
    }

    public static boolean isPlugged() {
        Intent intent = getBatteryIntent();
        // The default of -1 and an unplugged value of 0 both fail the "> 0" test, so both read as
        // not plugged.
        return intent != null && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0;
    }

    public static long getDefaultLong() {
        return 0l;
    }

    /**
     * get current value from uevent :
     * 1. POWER_SUPPLY_CURRENT_AVG=-97
     * 2. POWER_SUPPLY_BATTERYAVERAGECURRENT=348
     */
    public static int getCurrent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) AppContext.getContext().getSystemService(Context.BATTERY_SERVICE);
            long currentAvg = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
            // Bounded to ±2000, so -97000 becomes -97.
            int currentValue = normalizeLong(currentAvg);
            // Integer.MIN_VALUE marks an unsupported property; the uevent is read then.
            if (currentValue != 0 && currentAvg != Integer.MIN_VALUE) {
                return currentValue;
            }
        }
        String[] currentKeys = {
                "POWER_SUPPLY_CURRENT_AVG=",
                "POWER_SUPPLY_BATTERYAVERAGECURRENT=",
        };
        // Keys are tried in order and the first non-empty value wins, even if it parses to 0.
        for (String key : currentKeys) {
            String val = readUeventValue(key);
            if (!TextUtils.isEmpty(val)) {
                return normalizeLong(parseLong(val));
            }
        }
        return 0;
    }

    /**
     * Output power computed from current and voltage.
     */
    public static float getOutputPower() {
        int currentAvail = getCurrent();
        LogUtil.d(TAG, "avg output current", currentAvail);
        // A zero average falls back to the instantaneous current.
        if (currentAvail == 0) {
            currentAvail = getCurrentNow();
            LogUtil.d(TAG, "output current", currentAvail);
        }
        // Both factors are bounded (±2000 and ±5500), so the int product cannot overflow before
        // the division; for example, -500 * 4000 / 1000 gives 2000 after Math.abs.
        return Math.abs(currentAvail * getVoltage() / 1000f);
    }

    /**
     * 瞬时电流
     */
    public static int getCurrentNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) AppContext.getContext().getSystemService(Context.BATTERY_SERVICE);
            long currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // Unlike getCurrent, a zero reading here is returned as is; only the unsupported
            // marker falls through to the uevent.
            if (currentNow != Integer.MIN_VALUE) {
                return normalizeLong(currentNow);
            }
        }
        // A missing key gives an empty string, which parseLong turns into 0.
        return normalizeLong(parseLong(readUeventValue("POWER_SUPPLY_CURRENT_NOW=")));
    }

    static final String powerSupplyPath = "/sys/class/power_supply";
    /**
     * Cached location of the battery uevent file; it stays null until getUeventFile finds one.
     */
    static File batteryUevent;

    public static File getUeventFile() {
        // The directory scan runs only while nothing is cached and no earlier scan has found the
        // directory empty or unreadable.
        if (batteryUevent == null && ueventAvailable) {
            File powerSupplyDir = new File(powerSupplyPath);
            // get batteryUevent
            File[] files = powerSupplyDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !TextUtils.isEmpty(filename) && filename.toLowerCase().contains("battery");
                }
            });
            if (files != null && files.length > 0) {
                batteryUevent = new File(files[0], "uevent");
            } else {
                // Otherwise the first entry of any kind is used, whatever supply it describes.
                files = powerSupplyDir.listFiles();
                if (files != null && files.length > 0) {
                    batteryUevent = new File(files[0], "uevent");
                } else {
                    // Reached only when listFiles returns null or nothing; later calls then skip
                    // the scan and return null.
                    ueventAvailable = false;
                }
            }
        }
        return batteryUevent;
    }

    /**
     * Cleared once the power_supply directory yields no entries, which turns off later scans.
     */
    private static boolean ueventAvailable = true;

    /**
     * read uevent: cat uevent,such as :
     * POWER_SUPPLY_STATUS=Charging
     * POWER_SUPPLY_HEALTH=Good
     * POWER_SUPPLY_PRESENT=1
     * POWER_SUPPLY_CAPACITY=96
     * POWER_SUPPLY_VOLTAGE_NOW=4231000
     *
     * @param key such as POWER_SUPPLY_CURRENT_NOW
     */
    private static String readUeventValue(String key) {
        File uevent = getUeventFile();
        if (uevent != null) {
            String line = FileUtil.findLine(uevent, key);
            if (!TextUtils.isEmpty(line)) {
                // For example, "POWER_SUPPLY_CAPACITY=96" yields "96"; any text after a second '='
                // is dropped.
                String[] res = line.split("=");
                if (res.length > 1) {
                    return res[1];
                }
            }
        }
        // An empty string means "not found"; callers test for it with TextUtils.isEmpty.
        return "";
    }

    private static long parseLong(String val) {
        if (!TextUtils.isEmpty(val)) {
            try {
                // Non-numeric text throws, which is caught and printed, and 0 is returned.
                return Long.valueOf(val);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return 0;
    }

    private static int parseIntValue(String val) {
        if (!TextUtils.isEmpty(val)) {
            try {
                int i = Integer.valueOf(val);
                // For example, 4000000 becomes 4000, and 12345 becomes 12.
                while (Math.abs(i) > 9999) {
                    i /= 1000;
                }
                return i;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 数值的处理,保证返回值在上下2000之间，以兼容不同设备
     */
    private static int normalizeLong(long i) {
        // For example, 2500 becomes 2, while -97 is left alone.
        while (Math.abs(i) > 2000) {
            i /= 1000;
        }
        return (int) i;
    }

    /**
     * 保证返回值在上下5500之间，以兼容不同设备
     */
    private static int normalizeInt(int i) {
        while (Math.abs(i) > 5500) {
            i /= 1000;
        }
        return i;
    }

    /**
     * Last intent delivered to batteryReceiver; null until its first onReceive.
     */
    private static Intent batteryIntent;
    public static final IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Each later battery broadcast overwrites the cached intent, so readers see the latest values
     * once registered.
     */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryIntent = intent;
        }
    };

    public static Intent getBatteryIntent() {
        // Registering for a sticky action returns the current sticky intent at once. Until
        // onReceive has stored an intent, each call registers the receiver again and returns the
        // intent from that call.
        return batteryIntent == null ? AppContext.getContext().registerReceiver(batteryReceiver, batteryChangedFilter) : batteryIntent;
    }

}
