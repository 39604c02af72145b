/*
 * Serves only the insert scenes, using AdMobOpenAd items under one splash unit id; banner and
 * native loads fail at once and their checks return false. Because every insert scene shares that
 * id, one cached AdMobOpenAd serves them all. The main insert scene shows it directly, and the
 * other scenes go through InsertAdHandlerActivity.
 */
package com.zenberia.multispace.ads.proxy;

import android.content.Context;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.admob.AdMobOpenAd;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.config.AdConfig.AdFormat;
import com.zenberia.multispace.ads.config.AdConfig.AdScenes;

public class AdMobOpenAdProvider extends AbstractAdManager {


    /**
     * Only insert scenes are mapped, so a banner or native scene would resolve to null in any
     * inherited path.
     */
    public AdMobOpenAdProvider() {
        defaultAdIds.put(AdScenes.MAIN_INSERT_SCENE, AdConfig.SplashUnitIds.UNIT_ID);
        defaultAdIds.put(AdScenes.RESUME_INSERT_SCENE, AdConfig.SplashUnitIds.UNIT_ID);
        defaultAdIds.put(AdScenes.VAPP_SPLASH_INSERT_SCENE, AdConfig.SplashUnitIds.UNIT_ID);
        defaultAdIds.put(AdScenes.SHORTCUT_INSERT_SCENE, AdConfig.SplashUnitIds.UNIT_ID);
    }

    @Override
    public void loadNative(Context context, String sceneName, String adUnitId, AdManager.LoadCallback callback) {
        // Fails at once, without the SDK or id checks that the base class performs.
        AdManager.invokeFailure(callback);
    }


    @Override
    public void loadBanner(Context context, String scene, String adUnitId, AdManager.LoadCallback callback) {
        AdManager.invokeFailure(callback);
    }


    @Override
    public BaseAd createAd(AdFormat adFormat, String scene, String id) {
        // One item per id; with all four scenes on the same id, the scene passed by the first
        // caller is the one stored in the item.
        BaseAd ad = itemCache.get(id);
        if (ad == null) {
            ad = new AdMobOpenAd(adFormat, id, scene);
            itemCache.put(id, ad);
        }
        return ad;
    }

    @Override
    protected String getProviderId() {
        return AdConfig.AdProviderCodes.ADMOB_OPEN_SOURCE;
    }

    @Override
    public boolean isBannerEnabled(String sceneName, String adUnitId) {
        return false;
    }

    @Override
    public boolean isNativeEnabled(String sceneName, String adUnitId) {
        return false;
    }
}
