package com.zenberia.multispace.ads.proxy;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.zenberia.multispace.apps.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote proxy_config: whether inserts go through a cloned proxy app, which package that is,
 * and the ad ids it uses per scene. Kept in FeatureFlags so it holds across starts.
 */
public class ProxyConfig {
    public static boolean useProxy = false;
    public static String fbIdMain = "";
    public static String fbIdResume = "";
    public static String fbIdVapp = "";

    public static void loadSavedConfig() {
        String data = FeatureFlags.getAdProxyConfigData();
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            apply(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void onConfigReceived(JSONObject json) {
        FeatureFlags.setAdProxyConfigData(json.toString());
        apply(json);
    }

    private static void apply(JSONObject json) {
        useProxy = json.optBoolean("use_proxy");
        fbIdMain = json.optString("fb_id_main");
        fbIdResume = json.optString("fb_id_resume");
        fbIdVapp = json.optString("fb_id_vapp");
        FeatureFlags.setCurrentAdProxyPkgName(json.optString("pkg_name"));
    }

    /**
     * The proxy app is the configured package.
     */
    public static boolean isProxyPackage(PackageInfo packageInfo) {
        return packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName)
                && packageInfo.packageName.equals(FeatureFlags.getCurrentAdProxyPkgName());
    }
}
