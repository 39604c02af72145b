/*
 * Adapts the shared flow to AppLovin MAX with AppLovinMaxAd items cached per id. Interstitial
 * loads first require a live Activity context, native ads are disabled, and banners use the
 * inherited load and show paths with their own default id.
 */
package com.zenberia.multispace.ads.proxy;

import android.app.Activity;
import android.content.Context;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.admob.AppLovinMaxAd;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.config.AdConfig.AdFormat;
import com.zenberia.multispace.ads.config.AdConfig.AdScenes;
import com.zenberia.multispace.ads.config.AdConfig.AppIds;
import com.unity3d.tools.device.LogUtils;

public class MaxAdProvider extends AbstractAdManager {


    /**
     * No native scene is mapped. The banner uses its own id, and all insert scenes share one id
     * and therefore one cached AppLovinMaxAd.
     */
    public MaxAdProvider() {
        defaultAdIds.put(AdScenes.MAIN_BANNER_SCENE, AppIds.SECONDARY_APP_ID);
        defaultAdIds.put(AdScenes.MAIN_INSERT_SCENE, AppIds.PRIMARY_APP_ID);
        defaultAdIds.put(AdScenes.RESUME_INSERT_SCENE, AppIds.PRIMARY_APP_ID);
        defaultAdIds.put(AdScenes.VAPP_SPLASH_INSERT_SCENE, AppIds.PRIMARY_APP_ID);
        defaultAdIds.put(AdScenes.SHORTCUT_INSERT_SCENE, AppIds.PRIMARY_APP_ID);

    }

    @Override
    public void loadInterstitial(Context context, String sceneName, String adUnitId, AdManager.LoadCallback callback) {
        // Any non-Activity context, such as an application context, fails here before the base
        // checks run.
        if(!(context instanceof Activity)){
            LogUtils.Logger.w("AdMgr","Max preload Insert ad context is not activity"+sceneName);
            AdManager.invokeFailure(callback);
            return ;
        }
        Activity activity = (Activity)context;
        // An activity that is finishing or already destroyed also fails the callback instead of
        // starting a load.
        if(activity.isFinishing() || activity.isDestroyed()){
            LogUtils.Logger.w("AdMgr","Max preload Insert ad activity is destroyed");
            AdManager.invokeFailure(callback);
            return;
        }
        // The base class still applies the throttle, SDK and id checks after these activity
        // checks.
        super.loadInterstitial(context, sceneName, adUnitId, callback);
    }

    @Override
    public void loadNative(Context context, String sceneName, String adUnitId, AdManager.LoadCallback callback) {
        // Fails at once; with isNativeEnabled always false, showNative never reaches an item
        // either.
        AdManager.invokeFailure(callback);
    }

    @Override
    protected String getProviderId() {
        return AdConfig.AdProviderCodes.MAX_SOURCE;
    }

    @Override
    public boolean isNativeEnabled(String sceneName, String adUnitId) {
        return false;
    }

    @Override
    public BaseAd createAd(AdFormat adFormat, String scene, String id) {
        // Same per-id caching as the other providers: the banner id and the shared insert id each
        // map to a single AppLovinMaxAd.
        BaseAd ad = itemCache.get(id);
        if (ad == null) {
            ad = new AppLovinMaxAd(adFormat, id, scene);
            itemCache.put(id, ad);
        }
        return ad;
    }
}
