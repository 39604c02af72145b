/*
 * Wraps SharedPrefs key/value access behind static getters and setters for WhatsApp Web, ad timing
 * and counters, ad proxy data, cached recommendations, rating prompts, first-run guide markers and
 * a few switches. Each accessor pairs a fixed key constant with a typed read or write, and each
 * read passes the fallback value it should get. A few methods add logic: an API-level gate on
 * WhatsApp Web, counters that wrap or are capped, and a clamped rating interval. One value,
 * inMemoryFlag, lives only in a static field and never goes through SharedPrefs. Stored data is
 * addressed by these exact key strings, so changing a constant's text detaches it from values
 * written earlier.
 */
package com.zenberia.multispace.apps;

import android.os.Build;

import java.util.HashMap;

import com.unity3d.tools.utils.pref.SharedPrefs;

/**
 * Centralized storage for app-level feature flags and configuration values.
 *
 * Usage: FeatureFlags.isWhatsWebEnabled(), FeatureFlags.setShowPrivacyPolicy(true), etc.
 */
public class FeatureFlags {

    // ============================================================================
    // WhatsApp Features
    // ============================================================================

    private static final String KEY_WHATS_WEB_ENABLE = "key_whats_web_enable";
    private static final String KEY_WHATS_WEB_USER_ID = "key_whats_web_user_id";
    /**
     * This key and the next two are public and have no accessor in this class, so other classes
     * read or write them by name.
     */
    public static final String KEY_WHATS_POP_IS_SHOW = "key_whats_pop_is_show";
    public static final String KEY_LAST_WHATS_WEB_DIALOG_SHOW = "last_whats_web_dialog_show";
    public static final String KEY_WEB_GUIDE_VAPP_INTERVAL_HOUR = "web_guide_vapp_interval_hour";
    private static final String KEY_UPDATE_WHATSAPP_VERSION = "key_update_whatsapp_version";

    // ============================================================================
    // Ad Configuration
    // ============================================================================

    private static final String KEY_INSERT_AD_TIME = "key_insert_ad_time";
    private static final String KEY_INSERT_AD_INTERVAL = "key_insert_ad_interval";
    private static final String KEY_SHORTCUT_INSERT_AD_SHOW_COUNT = "key_shortcut_insert_ad_show_count";
    private static final String KEY_MAIN_BANNER_AD_SHOW_COUNT = "key_main_banner_ad_show_count";
    private static final String KEY_SPLASH_AD_LOAD_TIME = "key_splash_ad_load_time";
    private static final String KEY_SPLASH_INIT_FLAG = "key_splash_init_flag";
    /**
     * Public like the keys above, yet also used by getShortcutAdLoadTime and setShortcutAdLoadTime
     * below.
     */
    public static final String KEY_SHORTCUT_AD_LOAD_TIME = "shortcut_ad_load_time";

    // ============================================================================
    // Ad Proxy Settings
    // ============================================================================

    private static final String KEY_AD_PROXY_CONFIG_DATA = "key_ad_proxy_config_data";
    private static final String KEY_LAST_HTTP_REQ_TIME_ADPROXY = "key_last_http_req_time_adproxy";
    private static final String KEY_CURRENT_AD_PROXY_PKGNAME = "key_current_ad_proxy_pkgname";

    // ============================================================================
    // Recommendation Data
    // ============================================================================

    private static final String KEY_RCMD_JSON_PREFIX = "key_rcmd_custom_json_data_prefix";
    private static final String KEY_RCMD_IMG_PATH_PREFIX = "key_rcmd_custom_img_path_prefix";
    private static final String KEY_LOCAL_DEL_RECOMMEND_APPS = "local_del_recommend_apps";
    private static final String KEY_UPDATE_DATA = "key_update_data";
    private static final String KEY_LAST_HTTP_REQ_TIME = "key_last_http_req_time";

    // ============================================================================
    // Rate / Feedback
    // ============================================================================

    private static final String KEY_FIVE_STAR_SUBMIT = "key_five_start_sumbit";
    private static final String KEY_FEEDBACK_CONTACT = "key_feedback_contact";
    private static final String KEY_LAST_SHOW_FIVE_STAR_TIME = "key_last_show_five_star_time";
    private static final String KEY_FIVE_STAR_INTERVAL_DAY = "key_five_star_interval_day";

    // ============================================================================
    // Guide / First-time Setup
    // ============================================================================

    private static final String KEY_FIRST_OPEN_SHOW_GUIDE = "key_first_open_show_guide";
    private static final String KEY_FIRST_OPEN_SHOW_ADD_FLAG = "key_first_open_show_add_flag";

    // ============================================================================
    // Other
    // ============================================================================

    private static final String KEY_HTTP_REQ_CACHE_TIME = "key_http_req_cache_time";
    private static final String KEY_AGREEMENT_DIALOG_SHOW = "key_agreement_dialog_show";

    // ============================================================================
    // WhatsApp Web Methods
    // ============================================================================

    public static boolean isWhatsWebEnabled() {
        // Below Android 9 (API 28) the feature reports off whatever is stored. From API 28 up the
        // stored value applies with true as the fallback, so it reads as on until false is
        // written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        return SharedPrefs.getBoolean(KEY_WHATS_WEB_ENABLE, true);
    }

    public static void setWhatsWebEnabled(boolean flag) {
        SharedPrefs.putBoolean(KEY_WHATS_WEB_ENABLE, flag);
    }

    public static String getWhatsWebUserId() {
        // The fallback is the string "0" rather than null or an empty string.
        return SharedPrefs.getString(KEY_WHATS_WEB_USER_ID, "0");
    }

    public static void setWhatsWebUserId(String userId) {
        SharedPrefs.putString(KEY_WHATS_WEB_USER_ID, userId);
    }

    /** Preference key for storing the "don't remind" state of the WhatsApp Web dialog. */
    public static final String KEY_WHATS_WEB_DIALOG_NOT_REMIND = "key_whats_web_dialog_not_remind";

    // ============================================================================
    // Ad Methods
    // ============================================================================

    public static long getInsertAdTime() {
        // 0L is the fallback handed to the read when no insert-ad time has been saved.
        return SharedPrefs.getLong(KEY_INSERT_AD_TIME, 0L);
    }

    public static void setInsertAdTime(long t) {
        SharedPrefs.putLong(KEY_INSERT_AD_TIME, t);
    }

    public static int getInsertAdInterval() {
        // The fallback interval is 2; setInsertAdInterval stores any int it is given unchanged.
        return SharedPrefs.getInt(KEY_INSERT_AD_INTERVAL, 2);
    }

    public static void setInsertAdInterval(int val) {
        SharedPrefs.putInt(KEY_INSERT_AD_INTERVAL, val);
    }

    public static int getShortcutInsertAdShowCount() {
        return SharedPrefs.getInt(KEY_SHORTCUT_INSERT_AD_SHOW_COUNT, 0);
    }

    public static void incrementShortcutInsertAdShowCount() {
        int i = getShortcutInsertAdShowCount();
        // At Integer.MAX_VALUE the count restarts at 0 rather than overflowing to a negative
        // number. For example, 5 becomes 6 and 2147483647 becomes 0.
        if (i >= Integer.MAX_VALUE) {
            i = 0;
        } else {
            i++;
        }
        SharedPrefs.putInt(KEY_SHORTCUT_INSERT_AD_SHOW_COUNT, i);
    }

    public static int getMainBannerAdShowCount() {
        return SharedPrefs.getInt(KEY_MAIN_BANNER_AD_SHOW_COUNT, 0);
    }

    public static void incrementMainBannerAdShowCount() {
        int i = getMainBannerAdShowCount();
        // Same wrap as the shortcut counter: MAX_VALUE goes back to 0, and any other value gains
        // one.
        if (i >= Integer.MAX_VALUE) {
            i = 0;
        } else {
            i++;
        }
        SharedPrefs.putInt(KEY_MAIN_BANNER_AD_SHOW_COUNT, i);
    }

    public static String getAdProxyConfigData() {
        // The fallback is null, so callers must handle a config that was never stored.
        return SharedPrefs.getString(KEY_AD_PROXY_CONFIG_DATA, (String) null);
    }

    public static void setAdProxyConfigData(String jsonData) {
        SharedPrefs.putString(KEY_AD_PROXY_CONFIG_DATA, jsonData);
    }

    public static long getLastHttpReqTimeAdProxy() {
        return SharedPrefs.getLong(KEY_LAST_HTTP_REQ_TIME_ADPROXY, 0L);
    }

    public static void setLastHttpReqTimeAdProxy(long t) {
        SharedPrefs.putLong(KEY_LAST_HTTP_REQ_TIME_ADPROXY, t);
    }

    public static String getCurrentAdProxyPkgName() {
        // The fallback is null here too, unlike the empty-string fallbacks used for recommendation
        // data.
        return SharedPrefs.getString(KEY_CURRENT_AD_PROXY_PKGNAME, (String) null);
    }

    public static void setCurrentAdProxyPkgName(String pkgName) {
        SharedPrefs.putString(KEY_CURRENT_AD_PROXY_PKGNAME, pkgName);
    }

    // Recommendation Methods

    public static String getRcmdJsonData(String key) {
        // The caller's key is appended directly to a fixed prefix, with the empty string as
        // fallback. For example, key "top" is stored under "key_rcmd_custom_json_data_prefixtop".
        return SharedPrefs.getString(KEY_RCMD_JSON_PREFIX + key, "");
    }

    public static void setRcmdJsonData(String key, String value) {
        SharedPrefs.putString(KEY_RCMD_JSON_PREFIX + key, value);
    }

    public static String getRcmdImgPath(String key) {
        // This uses a different prefix from the JSON data, so one caller key can hold both a JSON
        // string and an image path without collision.
        return SharedPrefs.getString(KEY_RCMD_IMG_PATH_PREFIX + key, "");
    }

    public static void setRcmdImgPath(String key, String path) {
        SharedPrefs.putString(KEY_RCMD_IMG_PATH_PREFIX + key, path);
    }

    public static HashMap<String, String> getLocalDelRecommendApps() {
        // The whole map is read and written as a single value under one key.
        return SharedPrefs.getMap(KEY_LOCAL_DEL_RECOMMEND_APPS);
    }

    public static void setLocalDelRecommendApps(HashMap<String, String> apps) {
        SharedPrefs.putMap(KEY_LOCAL_DEL_RECOMMEND_APPS, apps);
    }

    public static String getUpdateData() {
        return SharedPrefs.getString(KEY_UPDATE_DATA, "");
    }

    public static void setUpdateData(String data) {
        SharedPrefs.putString(KEY_UPDATE_DATA, data);
    }

    public static long getLastHttpReqTime() {
        return SharedPrefs.getLong(KEY_LAST_HTTP_REQ_TIME, 0L);
    }

    public static void setLastHttpReqTime(long t) {
        SharedPrefs.putLong(KEY_LAST_HTTP_REQ_TIME, t);
    }

    public static int getHttpReqCacheTime() {
        // The fallback cache time is 1, and the setter's parameter names the unit as hours.
        return SharedPrefs.getInt(KEY_HTTP_REQ_CACHE_TIME, 1);
    }

    public static void setHttpReqCacheTime(int hours) {
        SharedPrefs.putInt(KEY_HTTP_REQ_CACHE_TIME, hours);
    }

    // Rate / Feedback Methods

    public static boolean isFiveStarSubmitted() {
        return SharedPrefs.getBoolean(KEY_FIVE_STAR_SUBMIT, false);
    }

    public static void setFiveStarSubmitted(boolean flag) {
        SharedPrefs.putBoolean(KEY_FIVE_STAR_SUBMIT, flag);
    }

    public static String getFeedbackContact() {
        return SharedPrefs.getString(KEY_FEEDBACK_CONTACT, "");
    }

    public static void setFeedbackContact(String contact) {
        SharedPrefs.putString(KEY_FEEDBACK_CONTACT, contact);
    }

    public static long getLastFiveStarTime() {
        return SharedPrefs.getLong(KEY_LAST_SHOW_FIVE_STAR_TIME, 0L);
    }

    public static void saveLastFiveStarTime() {
        // Stamps the current wall-clock time in milliseconds itself; unlike the other time setters
        // here, the caller passes nothing.
        SharedPrefs.putLong(KEY_LAST_SHOW_FIVE_STAR_TIME, System.currentTimeMillis());
    }

    public static int getFiveStarIntervalDay() {
        // The fallback interval is 7.
        return SharedPrefs.getInt(KEY_FIVE_STAR_INTERVAL_DAY, 7);
    }

    public static void setFiveStarIntervalDay(int val) {
        // Values of zero or below are stored as 1, so this setter never saves 0 or a negative
        // interval. For example, 0 or -3 store 1, and 5 stores 5.
        SharedPrefs.putInt(KEY_FIVE_STAR_INTERVAL_DAY, val <= 0 ? 1 : val);
    }

    // Action / Guide Methods

    public static boolean isExperiencedDual() {
        // Also becomes true through incrementEnterAppCount, not only through direct calls to
        // setExperiencedDual.
        return SharedPrefs.getBoolean(KEY_EXPERIENCED_DUAL, false);
    }

    public static void setExperiencedDual(boolean flag) {
        SharedPrefs.putBoolean(KEY_EXPERIENCED_DUAL, flag);
    }

    public static boolean isFirstOpenShowGuide() {
        return SharedPrefs.getBoolean(KEY_FIRST_OPEN_SHOW_GUIDE, false);
    }

    /**
     * Only ever writes true; nothing in this class clears this marker.
     */
    public static void markFirstOpenShowGuide() {
        SharedPrefs.putBoolean(KEY_FIRST_OPEN_SHOW_GUIDE, true);
    }

    public static boolean isFirstOpenShowAddFlag() {
        return SharedPrefs.getBoolean(KEY_FIRST_OPEN_SHOW_ADD_FLAG, false);
    }

    /**
     * Like the guide marker, this can only be set to true here.
     */
    public static void markFirstOpenShowAddFlag() {
        SharedPrefs.putBoolean(KEY_FIRST_OPEN_SHOW_ADD_FLAG, true);
    }

    // Other Methods

    public static boolean isShowPrivacyPolicy() {
        return SharedPrefs.getBoolean(KEY_SHOW_PRIVACY_POLICY, false);
    }

    public static void setShowPrivacyPolicy(boolean flag) {
        SharedPrefs.putBoolean(KEY_SHOW_PRIVACY_POLICY, flag);
    }

    public static boolean isAgreementDialogShown() {
        return SharedPrefs.getBoolean(KEY_AGREEMENT_DIALOG_SHOW, false);
    }

    /**
     * One-way marker: set to true, with no method here to reset it.
     */
    public static void markAgreementDialogShown() {
        SharedPrefs.putBoolean(KEY_AGREEMENT_DIALOG_SHOW, true);
    }

    public static boolean isSplashInitDone() {
        return SharedPrefs.getBoolean(KEY_SPLASH_INIT_FLAG, false);
    }

    /**
     * One-way marker: set to true, with no method here to reset it.
     */
    public static void markSplashInit() {
        SharedPrefs.putBoolean(KEY_SPLASH_INIT_FLAG, true);
    }

    public static int getSplashAdLoadTime() {
        // The fallback is 6, and the setter names the unit as seconds.
        return SharedPrefs.getInt(KEY_SPLASH_AD_LOAD_TIME, 6);
    }

    public static void setSplashAdLoadTime(int seconds) {
        SharedPrefs.putInt(KEY_SPLASH_AD_LOAD_TIME, seconds);
    }

    public static int getShortcutAdLoadTime() {
        // The fallback is 8 seconds, longer than the splash default of 6.
        return SharedPrefs.getInt(KEY_SHORTCUT_AD_LOAD_TIME, 8);
    }

    public static void setShortcutAdLoadTime(int seconds) {
        SharedPrefs.putInt(KEY_SHORTCUT_AD_LOAD_TIME, seconds);
    }

    /**
     * Reads any caller-supplied key as a boolean with fallback false. It pairs with setFlagByKey,
     * which can only write true, so a flag set through these two methods cannot be cleared through
     * them.
     */
    public static boolean getFlag(String key) {
        return SharedPrefs.getBoolean(key, false);
    }

    public static void setFlagByKey(String key) {
        SharedPrefs.putBoolean(key, true);
    }

    public static int getNewUserAdAvoidTime(int clientMax) {
        // The caller supplies the fallback, so when nothing is stored the result is clientMax
        // itself.
        return SharedPrefs.getInt(KEY_NEW_USER_AD_AVOID_TIME, clientMax);
    }

    public static void setNewUserAdAvoidTime(int hours) {
        SharedPrefs.putInt(KEY_NEW_USER_AD_AVOID_TIME, hours);
    }

    public static long getUpdateWhatsappVersion() {
        // -1 is the fallback in both reads below, so callers can tell that no version was stored.
        long hookResult = -1;
        try {
            // Any Throwable here, not just a type mismatch, sends control to the int retry, which
            // widens the result: an int 12 comes back as 12L. The retry is outside the try, so an
            // exception there reaches the caller.
            hookResult = SharedPrefs.getLong(KEY_UPDATE_WHATSAPP_VERSION, -1L);
        } catch (Throwable e) {
            e.printStackTrace();

            // Fall back to reading the value as an int
            int ret = SharedPrefs.getInt(KEY_UPDATE_WHATSAPP_VERSION, -1);
            hookResult = ret;
        }
        return hookResult;
    }

    public static void setUpdateWhatsappVersion(long versionCode) {
        // Writes a long, matching the first read in getUpdateWhatsappVersion.
        SharedPrefs.putLong(KEY_UPDATE_WHATSAPP_VERSION, versionCode);
    }

    /**
     * Held only in this static field, not in SharedPrefs, so it starts false in every new process
     * and is shared by all callers within that process.
     */
    private static boolean inMemoryFlag = false;
    public static boolean isInMemoryFlag() {
        return inMemoryFlag;
    }
    public static void setInMemoryFlag(boolean flag) {
        inMemoryFlag = flag;
    }
    /**
     * Clears the in-memory flag once the start button of the guide has been pressed.
     */
    public static void reset() {
        // Same effect as setInMemoryFlag(false).
        inMemoryFlag = false;
    }

    // App Entry Methods

    public static int getEnterAppCount() {
        return SharedPrefs.getInt(KEY_ENTER_APP_COUNT, 0);
    }

    public static void incrementEnterAppCount() {
        int newCount = getEnterAppCount() + 1;
        // The count is capped at 10: 9 becomes 10, and 10 stays 10, so this method never stores
        // more than 10.
        if (newCount > 10) {
            newCount = 10;
        }
        SharedPrefs.putInt(KEY_ENTER_APP_COUNT, newCount);
        // Every entry also marks the user as experienced, so isExperiencedDual reads true after
        // the first call.
        setExperiencedDual(true);
    }

    private static final String KEY_EXPERIENCED_DUAL = "key_experienced_dual";
    private static final String KEY_SHOW_PRIVACY_POLICY = "key_show_privacy_policy";
    private static final String KEY_ENTER_APP_COUNT = "key_enter_app_count";
    private static final String SOURCE_PRIORITY_SUFFIX = "_source_priority_suffix";
    private static final String KEY_NEW_USER_AD_AVOID_TIME = "key_new_user_ad_avoid_time";

    // Ad switches with no remote writer yet

    private static final String KEY_CUSTOM_CHANNEL = "key_custom_channel";
    private static final String KEY_ADS_DISABLED = "key_ads_disabled";
    private static final String KEY_WHATSAPP_BLOCK_ENABLE = "key_whatsapp_block_enable";
    private static final String KEY_AD_POPUP_COOLDOWN = "key_ad_popup_cooldown_minutes";

    /**
     * The channel the app was distributed through; null for the default channel.
     */
    public static String getCustomChannel() {
        return SharedPrefs.getString(KEY_CUSTOM_CHANNEL, null);
    }

    public static boolean isAdsDisabled() {
        return SharedPrefs.getBoolean(KEY_ADS_DISABLED, false);
    }

    public static boolean isWhatsAppBlockEnabled() {
        // The fallback is true, so this reads as enabled unless false is stored. No setter for it
        // exists in this class.
        return SharedPrefs.getBoolean(KEY_WHATSAPP_BLOCK_ENABLE, true);
    }

    public static int getCooldownMinutes(int def) {
        // The caller passes the fallback, which is what comes back when nothing is stored under
        // the key.
        return SharedPrefs.getInt(KEY_AD_POPUP_COOLDOWN, def);
    }

    private static final String KEY_FOREGROUND_ENABLE = "key_foreground_enable";

    /**
     * Whether MultiSpaceService runs in the foreground with its notification; off unless stored.
     */
    public static boolean isForegroundEnabled() {
        return SharedPrefs.getBoolean(KEY_FOREGROUND_ENABLE, false);
    }
}
