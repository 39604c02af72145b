/*
 * Decides whether the remote-configured icon popup or the banner promotion may be shown. Their
 * JSON config and cached image path come from FeatureFlags, and an image download starts when the
 * cached image is missing. A check fails if the promoted package is installed, the config is off,
 * or the image is not cached yet; otherwise it passes on every (interval + 1)th count. An
 * install-time cooldown check sits alongside.
 */
package com.zenberia.multispace.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.base.AppPrefs;
import com.zenberia.multispace.download.DownloadItem;
import com.zenberia.multispace.download2.DownloadManager2;
import com.unity3d.tools.device.AppUtil;
import com.unity3d.tools.device.UiHandler;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPopupConfigHelper {
    public static final String ICON_POPUP_KEY = "icon_popup_shortcut";
    public static final String BANNER_KEY = "banner";

    public static final int ICON_TYPE = 3;
    public static final int BANNER_TYPE = 1;
    public static final int DEFAULT_MAX_COUNT = 20;
    public static final int DEFAULT_MAX_INTERVAL = 20;

    public static class PopupConfig {
        public boolean enabled;
        public int interval;
        public int showTotalCount;
        public String imgUrl;
        public String jumpUrl;
        public String packageName;

        PopupConfig(boolean enabled, int interval, int showTotalCount) {
            this.enabled = enabled;
            this.interval = interval;
            this.showTotalCount = showTotalCount;
            // Strings start empty, so a config built from defaults alone never holds null URLs or
            // package names.
            this.packageName = "";
            this.imgUrl = "";
            this.jumpUrl = "";
        }
    }

    interface ConfigKeys {
        String IS_OPEN = "is_open";
        String INTERVAL = "interval";
        String SHOW_TOTAL_COUNT = "show_total_count";
        String PACKAGE_NAME = "package_name";
        String IMG_URL = "img_url";
        String JUMP_URL = "jump_url";
    }

    public static boolean shouldShowIconPopup() {
        PopupConfig config = loadConfig(ICON_POPUP_KEY);
        // With the default icon interval of 3, counts 0, 4, 8 and so on pass the final check.
        int showCount = FeatureFlags.getShortcutInsertAdShowCount();
        boolean fileExists = hasCachedFile(ICON_POPUP_KEY);
        if (AppUtil.isAppInstalled(config.packageName)) {
            return false;
        }
        if (!config.enabled) {
            return false;
        }
        if (!fileExists) {
            // The download only starts here; showing waits for a later call that finds the file on
            // disk.
            preloadAd(ICON_POPUP_KEY, config.imgUrl);
            return false;
        }
        // Shown once every (interval + 1) times
        return showCount % (config.interval + 1) == 0;
    }

    public static boolean shouldShowBanner() {
        PopupConfig config = loadConfig(BANNER_KEY);
        int showCount = FeatureFlags.getMainBannerAdShowCount();
        boolean fileExists = hasCachedFile(BANNER_KEY);
        if (AppUtil.isAppInstalled(config.packageName)) {
            return false;
        }
        if (!config.enabled) {
            return false;
        }
        if (!fileExists) {
            preloadAd(BANNER_KEY, config.imgUrl);
            return false;
        }
        // With the default banner interval of 1, this passes on every even count.
        return showCount % (config.interval + 1) == 0;
    }

    /**
     * A key other than the two known ones gets interval 0, which passes on every count. A missing,
     * unparsable or empty JSON object leaves the defaults in place with enabled true.
     */
    public static PopupConfig loadConfig(String key) {
        int defaultInterval = 0;
        int defaultTotal = 0;
        if (TextUtils.equals(key, ICON_POPUP_KEY)) {
            defaultInterval = 3;
            defaultTotal = DEFAULT_MAX_COUNT;
        } else if (TextUtils.equals(key, BANNER_KEY)) {
            defaultInterval = BANNER_TYPE;
            defaultTotal = DEFAULT_MAX_COUNT;
        }
        PopupConfig config = new PopupConfig(true, defaultInterval, defaultTotal);
        JSONObject configJson = readConfigJson(key);
        if (configJson == null || configJson.length() <= 0) {
            return config;
        }
        config.enabled = configJson.optBoolean(ConfigKeys.IS_OPEN, true);
        config.interval = configJson.optInt(ConfigKeys.INTERVAL, defaultInterval);
        // Without abs, a configured interval of -1 would give a divisor of 0 in the modulo checks;
        // with it the divisor becomes 2.
        config.interval = Math.abs(config.interval);
        config.showTotalCount = configJson.optInt(ConfigKeys.SHOW_TOTAL_COUNT, defaultTotal);
        // optString returns an empty string for a missing key, so these fields stay non-null after
        // parsing.
        config.packageName = configJson.optString(ConfigKeys.PACKAGE_NAME);
        config.imgUrl = configJson.optString(ConfigKeys.IMG_URL);
        config.jumpUrl = configJson.optString(ConfigKeys.JUMP_URL);
        return config;
    }

    /**
     * Returns null both when no content is stored and when it is not valid JSON.
     */
    public static JSONObject readConfigJson(String key) {
        String content = FeatureFlags.getRcmdJsonData(key);
        if (content == null) {
            return null;
        }
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasCachedFile(String key) {
        String path = FeatureFlags.getRcmdImgPath(key);
        return new File(path).exists();
    }

    public static Bitmap loadBitmap(String key) {
        String path = FeatureFlags.getRcmdImgPath(key);
        if (!new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static void preloadAd(final String key, final String url) {
        if (!TextUtils.isEmpty(url)) {
            // The download callbacks are empty, so completion is noticed only when hasCachedFile
            // later finds the file.
            UiHandler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String taskCode = "";
                    if (ICON_POPUP_KEY.equals(key)) {
                        taskCode = "20002";
                    } else if (BANNER_KEY.equals(key)) {
                        taskCode = "20001";
                    }
                    DownloadItem item = DownloadManager2.getInstance().obtainImageTaskAt(taskCode, url, null, FeatureFlags.getRcmdImgPath(key), false, new DownloadManager2.Callback() {
                        @Override
                        public void onStart(String taskCode) {
                        }

                        @Override
                        public void onProgress(String taskCode, String progress) {
                        }

                        @Override
                        public void onFinish(String taskCode, String path, boolean isSuccess) {
                        }

                        @Override
                        public void onError(String taskCode) {
                        }
                    });
                    DownloadManager2.getInstance().ensureDownloaded(item);
                }
            });
        }
    }

    /**
     * True while the time since install is under the cooldown; with 1440 minutes that is the first
     * 86,400,000 ms after install.
     */
    public static boolean isInCooldown() {
        long elapsed = System.currentTimeMillis() - AppPrefs.getInstallTime();
        long cooldown = FeatureFlags.getCooldownMinutes(1440);
        return elapsed < TimeUnit.MINUTES.toMillis(cooldown);
    }
}
