/*
 * Pulls remote settings from Firebase Remote Config and spreads them over the app. A global block
 * becomes feature flags and preferences, a web block goes to WebConfigManager, a proxy block goes
 * to ProxyConfig, and each ad scene's JSON is stored through AdConfigStore. A single lazily built
 * instance configures Firebase once, in its constructor. Callers then invoke fetch, which skips
 * the network while the locally recorded last-request time is within the cache window, and applies
 * every key after a successful fetch-and-activate.
 */
package com.zenberia.multispace.config;

import android.text.TextUtils;

import com.zenberia.multispace.ads.config.AdConfig.AdScenes;
import com.zenberia.multispace.ads.config.AdConfigStore;
import com.zenberia.multispace.ads.proxy.ProxyConfig;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.download.WebConfigManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigManager {
    public static final String GLOBAL_CONFIG_KEY = "global_config";
    private static final String TAG = "AdMgr";
    private static final String PROXY_CONFIG_KEY = "proxy_config";
    private static final String WEB_CONFIG_KEY = "web_config";

    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile RemoteConfigManager instance;

    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {
        setupRemoteConfig();
    }

    /**
     * An empty value returns early without touching the timestamp. A parse or handler failure is
     * logged, and the ad-proxy request time is still stamped afterwards.
     */
    private void applyProxyConfig(){
        String value = remoteConfig.getValue(PROXY_CONFIG_KEY).asString();
        if(TextUtils.isEmpty(value)) return;
        Logger.info(TAG,PROXY_CONFIG_KEY,value);
        try {
            JSONObject json = new JSONObject(value);
            ProxyConfig.onConfigReceived(json);
        }catch (Throwable e){
            Logger.error(PROXY_CONFIG_KEY,e);
        }
        FeatureFlags.setLastHttpReqTimeAdProxy(System.currentTimeMillis());
    }

    /**
     * The unlocked null check keeps later calls lock-free, and the second check inside the lock
     * stops two racing threads from each building an instance and each reconfiguring Firebase.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs from the fetch completion listener. The proxy config is applied first, then the keys in
     * list order. Each value must be a JSON object, and a key with an empty or unparsable value is
     * skipped without stopping the rest.
     */
    private void applyConfigs() {
        List<String> keys = new ArrayList<>(5);
        keys.add(GLOBAL_CONFIG_KEY);
        keys.add(WEB_CONFIG_KEY);
        keys.add(AdScenes.RESUME_INSERT_SCENE);
        keys.add(AdScenes.MAIN_INSERT_SCENE);
        keys.add(AdScenes.VAPP_SPLASH_INSERT_SCENE);
        keys.add(AdScenes.SHORTCUT_INSERT_SCENE);
        keys.add(AdScenes.MAIN_NATIVE_SCENE);
        keys.add(AdScenes.MAIN_BANNER_SCENE);
        applyProxyConfig();
        for (String key : keys) {
            String value = remoteConfig.getValue(key).asString();
            Logger.info(TAG, key, value);
            if(TextUtils.isEmpty(value)) continue;
            try {
                JSONObject json = new JSONObject(value);
                if (TextUtils.equals(key, GLOBAL_CONFIG_KEY)) {
                    // Missing fields fall back to optInt/optBoolean defaults, which are 0 or false
                    // unless a default is given. So an absent splash_ad_load_time yields 6, and an
                    // absent web_guide_vapp_interval_hour yields 24.
                    FeatureFlags.setNewUserAdAvoidTime(json.optInt("new_user_avoid_time"));
                    FeatureFlags.setInsertAdInterval(json.optInt("insert_ad_intervals"));
                    FeatureFlags.setHttpReqCacheTime(json.optInt("data_fetch_interval"));
                    FeatureFlags.setSplashAdLoadTime(json.optInt("splash_ad_load_time",6));
                    FeatureFlags.setShortcutAdLoadTime(json.optInt("shortcut_ad_load_time",6));
                    FeatureFlags.setWhatsWebEnabled(json.optBoolean("whats_web_enable"));
                    SharedPrefs.putInt("web_guide_vapp_interval_hour",json.optInt("web_guide_vapp_interval_hour",24));
                    // Only this branch stamps the last request time that fetch throttles on. If
                    // the global value is empty or not valid JSON, the next fetch call goes to the
                    // network again.
                    FeatureFlags.setLastHttpReqTime(System.currentTimeMillis());
                    continue;
                }
                if(TextUtils.equals(key,WEB_CONFIG_KEY)){
                    WebConfigManager.saveConfig(json);
                    continue;
                }
                // Every remaining key is an ad scene, and its JSON is stored under the scene name
                // after being re-serialized by toString.
                AdConfigStore.saveConfig(key, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only from the constructor. A new data_fetch_interval from the global config therefore
     * changes the Firebase minimum fetch interval only when a new instance is built, while fetch's
     * own check uses it at once. Example: 30 minutes becomes 1800 seconds.
     */
    private void setupRemoteConfig() {
        int minutes = FeatureFlags.getHttpReqCacheTime(); //每多少分钟拉取一次服务端配置
        long seconds = TimeUnit.MINUTES.toSeconds(minutes);
        Logger.info(TAG, "setMinimumFetchIntervalInSeconds: " + seconds);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(seconds)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
    }

    /**
     * Local throttle: with a 30-minute cache time and a last request at 10:00, calls until 10:30
     * return early, and a stored time of 0 always passes. On success the configs are applied even
     * when activation reports no change.
     */
    public void fetch() {
        long lastTime = FeatureFlags.getLastHttpReqTime();
        long millis = TimeUnit.MINUTES.toMillis(FeatureFlags.getHttpReqCacheTime());
        if (System.currentTimeMillis() - lastTime < millis) {
            Logger.info(TAG, "In remote config fetch interval, abort fetch operation");
            return;
        }

        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                boolean updated = task.getResult();
                Logger.info(TAG, "Config params updated: " + updated);
                applyConfigs();
            } else {
                Logger.error(TAG, "Config params updated failed");
            }
        });
    }
}
