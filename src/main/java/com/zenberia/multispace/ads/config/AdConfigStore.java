/*
 * Persists each scene's ad config JSON and each type's last-show timestamp in SharedPrefs.
 * loadConfig turns the stored JSON back into an AdConfigItem, or a default one when nothing
 * parses.
 */
package com.zenberia.multispace.ads.config;

import android.text.TextUtils;

import com.zenberia.multispace.util.GsonUtils;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.utils.pref.SharedPrefs;

public class AdConfigStore {
    private static final String KEY_PREFIX = "ad_config_";
    private static final String FILE_NAME = "ads_cloud_config.file";

    public static final String LAST_SHOW_SUFFIX = "_last_ad_show_suffix";

    /**
     * A null JSON is only logged, so any previously saved config for the position stays in place.
     * Storage exceptions are printed and swallowed.
     */
    public static void saveConfig(String adPosition, String configJson) {
        try {
            if (configJson != null) {
                SharedPrefs.putString(KEY_PREFIX + adPosition, configJson, FILE_NAME);
                Logger.log("AdMgr", adPosition + " Config:", configJson);
            } else {
                Logger.logWarning("AdMgr", "save ad config is null", adPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timestamps go to the default prefs file rather than FILE_NAME, keyed by the type plus the
     * suffix.
     */
    public static long getLastShowTime(String type) {
        return SharedPrefs.getLong(type + LAST_SHOW_SUFFIX, 0L);
    }

    public static void setLastShowTime(String type, long lastShowTime) {
        SharedPrefs.putLong(type + LAST_SHOW_SUFFIX, lastShowTime);
    }

    /**
     * Both an empty string and a Gson result of null fall back to createDefault, so callers never
     * receive null.
     */
    public static AdConfigItem loadConfig(String position) {
        String json = SharedPrefs.getString(KEY_PREFIX + position, "", FILE_NAME);
        if (TextUtils.isEmpty(json)) {
            return AdConfigItem.createDefault(position);
        }
        AdConfigItem item = GsonUtils.fromJson(json, AdConfigItem.class);
        return item == null ? AdConfigItem.createDefault(position) : item;
    }


}
