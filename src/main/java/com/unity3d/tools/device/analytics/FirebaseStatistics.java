/*
 * Sends app, service and ad-revenue events to Firebase Analytics, and each event carries the same
 * set of device parameters. One lazily built instance owns the FirebaseAnalytics handle and a
 * region found once at construction, and the send methods are reached through getInstance.
 * accumulateAdsRevenue adds each impression's revenue to a total kept in SharedPrefs. That total
 * is reported as one event only once it reaches 0.01, and the stored sum then restarts at zero.
 */
package com.unity3d.tools.device.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.tools.device.AndroidUtils;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.DeviceInfo;
import com.unity3d.tools.device.GsonUtils;
import com.unity3d.tools.device.log.Logger;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FirebaseStatistics {
    private static final String TAG = "FireStatistics";

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Marked volatile so the double-checked lock in getInstance cannot hand out a partly built
     * object.
     */
    private static volatile FirebaseStatistics instance;
    /**
     * Stays empty when no TelephonyManager is available, and then every event carries an empty
     * region.
     */
    private String region = "";

    private static final String SP_APP_FILE = "sp_app_file";
    private static final String SP_APP_UPDATE = "sp_app_update";
    private static final String KEY_TOTAL_ADS_REVENUE_AC3 = "key_total_ads_revenue_ac3";

    private FirebaseStatistics() {
        init();
    }

    private void init() {
        AppContext.init();
        firebaseAnalytics = FirebaseAnalytics.getInstance(AppContext.getContext());
        detectRegion();
    }

    /**
     * Adds region, Android release, a fixed app_version of 6, the mid from DeviceInfo, brand and
     * model. Callers that put their own keys first have any key with the same name replaced here.
     */
    private void addCommonParams(Bundle params) {
        // 国家/地区
        params.putString("region", region);

        params.putString("android_version", Build.VERSION.RELEASE);
        params.putInt("app_version", 6);
        params.putString("mid", DeviceInfo.getMid());

        params.putString("brand", Build.BRAND);
        params.putString("model", Build.MODEL);
    }

    /**
     * Prefers the SIM country code, uppercased, and falls back to the default locale's country
     * when that code is empty. It runs only from init, so a later SIM or locale change is not
     * picked up.
     */
    private void detectRegion() {
        AppContext.init();

        TelephonyManager telMgr = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            return;
        }

        region = telMgr.getSimCountryIso().toUpperCase();
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry().toUpperCase();
        }
    }

    /**
     * The unsynchronized check skips the lock once the instance exists; the inner check stops two
     * racing threads from each building one.
     */
    public static FirebaseStatistics getInstance() {
        if (instance == null) {
            synchronized (FirebaseStatistics.class) {
                if (instance == null) {
                    instance = new FirebaseStatistics();
                }
            }
        }
        return instance;
    }

    public void sendAppUpdate() {
        Bundle b = new Bundle();
        addCommonParams(b);

        // Reads the stored previous version from the sp_app_file store, or 0 when none has been
        // saved.
        int oldVersion = SharedPrefs.getInt(SP_APP_UPDATE, 0, SP_APP_FILE);
        b.putInt("old_version", oldVersion);

        firebaseAnalytics.logEvent("appupdate", b);
    }

    public void sendServiceAlive() {
        Bundle b = new Bundle();
        addCommonParams(b);

        b.putString("date", AndroidUtils.formatDay(new Date()));

        firebaseAnalytics.logEvent("service_alive", b);
    }

    public void sendMainOpen() {
        Bundle b = new Bundle();
        addCommonParams(b);

        firebaseAnalytics.logEvent("main_open", b);
    }

    public void sendServiceStart() {
        Bundle b = new Bundle();
        addCommonParams(b);

        b.putString("date", AndroidUtils.formatDay(new Date()));

        firebaseAnalytics.logEvent("service_start", b);
    }

    /**
     * Null impressions are dropped. This event uses camel-case keys for value, currency, network
     * and format, while sendAdImpression uses snake-case keys and also adds platform and unit
     * name.
     */
    public void sendAdImpressionRevenue(AdImpression adm) {
        if (adm == null) {
            return;
        }
        Bundle b = new Bundle();
        addCommonParams(b);
        b.putDouble("value", adm.value);
        b.putString("currency", adm.currency);
        b.putString("adNetwork", adm.adNetwork);
        b.putString("adFormat", adm.adFormat);
        firebaseAnalytics.logEvent("Ad_Impression_Revenue", b);
        Logger.i("ACStat", "AC3.0 " + "event:Ad_Impression_Revenue revenue:" + adm.value + " currency:" + adm.currency + " adNetwork:" + adm.adNetwork);
    }

    public void sendEvent(String event) {
        Bundle bundle = new Bundle();
        addCommonParams(bundle);

        Logger.i(TAG, "event:" + event);
        firebaseAnalytics.logEvent(event, bundle);
    }

    public void sendEventWithValue(String event, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        addCommonParams(bundle);

        firebaseAnalytics.logEvent(event, bundle);
        Logger.i(TAG, "event:" + event + " value:" + value);
    }

    public void sendTotalAdsRevenue(double totalAdsRevenue) {
        Bundle bundle = new Bundle();
        addCommonParams(bundle);
        bundle.putDouble("value", totalAdsRevenue);
        bundle.putString("currency", "USD");
        firebaseAnalytics.logEvent("Total_Ads_Revenue_001", bundle);
        Logger.i("ACStat", "AC3.0 " + "event:Total_Ads_Revenue_001 totalAdsRevenue:" + totalAdsRevenue);
    }

    /**
     * With a null map only the common parameters are sent, and the map is logged as JSON only when
     * one is given.
     */
    public void sendEvent(String event, Map<String, String> param) {
        Bundle bundle = new Bundle();
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            Logger.i(TAG, "event:" + event + " k-v:" + GsonUtils.toJson(param));
        }
        addCommonParams(bundle);
        firebaseAnalytics.logEvent(event, bundle);
    }
    
    /**
     * Writes to the default SharedPrefs store under the same key that getTotalAdsRevenue reads, so
     * the two stay paired.
     */
    public static void saveTotalAdsRevenue(float totalRevenue) {
        SharedPrefs.putFloat(KEY_TOTAL_ADS_REVENUE_AC3, totalRevenue);
    }

    public void sendNewInstall() {

        Bundle bundle = new Bundle();
        addCommonParams(bundle);

        firebaseAnalytics.logEvent("new_install", bundle);
    }

    public void sendAdImpression(AdImpression adm) {

        if (adm == null) {
            return;
        }

        Bundle bundle = new Bundle();
        addCommonParams(bundle);
        bundle.putString("ad_platform", adm.adPlatform);
        bundle.putString("ad_source", adm.adNetwork);
        bundle.putString("ad_format", adm.adFormat);
        bundle.putString("ad_unit_name", adm.adUnitName);
        bundle.putDouble("value", adm.value);
        bundle.putString("currency", adm.currency);
        firebaseAnalytics.logEvent("ad_impression", bundle);
        Logger.i("ACStat", "event:ad_impression ad_platform:" + adm.adPlatform + " ad_source:" + adm.adNetwork + " revenue:" + adm.value + " currency:" + adm.currency
                 + " ad_format:" + adm.adFormat + " ad_unit_name:" + adm.adUnitName);
    }

    /**
     * For example, a stored 0.004 plus revenue 0.007 gives 0.011, which is at least 0.01.
     * Total_Ads_Revenue_001 is then sent with 0.011 and the store reset to 0. A stored 0.003 plus
     * 0.005 gives 0.008, which is only saved. The sum is cast to float, so small amounts carry
     * float rounding.
     */
    public void accumulateAdsRevenue(double revenue) {

        float total = (float) (getTotalAdsRevenue(0) + revenue);
        Logger.i("ACStat", "AC3.0 " + "current total revenue:" +  total);
        if (total >= 0.01) {
            Logger.i("ACStat", "AC3.0 " + "total >= 0.01 " + "send event and reset, " +  "total=" + total);
            sendTotalAdsRevenue(total);
            saveTotalAdsRevenue(0f);
        } else {
            saveTotalAdsRevenue(total);
        }

    }

    /**
     * Returns def when nothing is stored; accumulateAdsRevenue passes 0 so the first impression
     * starts from zero.
     */
    public static float getTotalAdsRevenue(float def) {
        return SharedPrefs.getFloat(KEY_TOTAL_ADS_REVENUE_AC3, def);
    }


}
