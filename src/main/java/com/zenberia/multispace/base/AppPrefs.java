/*
 * Holds the name of one preference file, its keys, intent extra names and two package names, plus
 * read-only helpers that work out install and update state from timestamps in that file. Every
 * read goes through SharedPrefs with PREF_FILE_NAME and a default of 0, and nothing here writes
 * the values.
 */
package com.zenberia.multispace.base;

import com.unity3d.tools.utils.pref.SharedPrefs;

import java.util.concurrent.TimeUnit;

public class AppPrefs {

    public static final String PREF_FILE_NAME = "sp_app_file";
    public static final String APP_DISPLAY_NAME = "Whats Web";

    public static final String KEY_NEW_INSTALL = "sp_app_new_install";
    public static final String KEY_INSTALL_TIME = "sp_app_install_time";
    public static final String KEY_LAST_UPDATE_TIME = "sp_app_last_update_time";
    public static final String KEY_APP_UPDATE = "sp_app_update";
    public static final String KEY_REPORT_NOTIFY_TIME = "sp_report_daily_notify_succ_timestamp";

    public static final String EXTRA_APP_ALIAS = "extra_app_alias_name";

    public static final String KEY_FROM_MAIN = "from_main";

    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_WHATSAPP_MOD = "webxxx.com.whatsapp";

    public static final String EXTRA_FROM_SHORTCUT = "from_shortcut";

    public static long getInstallTime() {
        return SharedPrefs.getLong(KEY_INSTALL_TIME, 0L, PREF_FILE_NAME);
    }

    public static boolean isInstalledWithinDay() {
        // If the key is missing it reads as 0, so the difference is the whole epoch time and the
        // result is false. An install stored 10 hours ago gives 36,000,000 ms, which is below
        // 86,400,000 ms, so the result is true.
        return System.currentTimeMillis() - SharedPrefs.getLong(KEY_INSTALL_TIME, 0L, PREF_FILE_NAME) < TimeUnit.HOURS.toMillis(24);
    }

    public static boolean hasUpdated() {
        // Any positive stored update time counts as an update. A missing key reads as 0 and
        // returns false.
        return SharedPrefs.getLong(KEY_LAST_UPDATE_TIME, 0L, PREF_FILE_NAME) > 0;
    }
}
