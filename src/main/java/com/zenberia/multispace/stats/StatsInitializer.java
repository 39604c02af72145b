package com.zenberia.multispace.stats;

import com.zenberia.multispace.base.AppPrefs;
import com.unity3d.tools.device.AppUtil;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.utils.pref.SharedPrefs;

/**
 * Statistics start-up: writes the install and update records that AppPrefs reads and sends the
 * new-install or app-update event once per install or version.
 */
public class StatsInitializer {
    private static volatile StatsInitializer instance;

    private StatsInitializer() {
    }

    public static StatsInitializer getInstance() {
        if (instance == null) {
            synchronized (StatsInitializer.class) {
                if (instance == null) {
                    instance = new StatsInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * Safe to call more than once: a second call finds the records already written.
     */
    public synchronized void init() {
        long now = System.currentTimeMillis();
        int version = AppUtil.getVersionCode();
        if (AppPrefs.getInstallTime() == 0) {
            SharedPrefs.putLong(AppPrefs.KEY_INSTALL_TIME, now, AppPrefs.PREF_FILE_NAME);
            SharedPrefs.putBoolean(AppPrefs.KEY_NEW_INSTALL, true, AppPrefs.PREF_FILE_NAME);
            SharedPrefs.putInt(AppPrefs.KEY_APP_UPDATE, version, AppPrefs.PREF_FILE_NAME);
            FirebaseStatistics.getInstance().sendNewInstall();
        } else if (SharedPrefs.getInt(AppPrefs.KEY_APP_UPDATE, 0, AppPrefs.PREF_FILE_NAME) != version) {
            SharedPrefs.putLong(AppPrefs.KEY_LAST_UPDATE_TIME, now, AppPrefs.PREF_FILE_NAME);
            SharedPrefs.putBoolean(AppPrefs.KEY_NEW_INSTALL, false, AppPrefs.PREF_FILE_NAME);
            // Sent before the new version is stored: the event reports the old one
            FirebaseStatistics.getInstance().sendAppUpdate();
            SharedPrefs.putInt(AppPrefs.KEY_APP_UPDATE, version, AppPrefs.PREF_FILE_NAME);
        }
    }
}
