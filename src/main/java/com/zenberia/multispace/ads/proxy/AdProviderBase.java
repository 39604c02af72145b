/*
 * Declares the contract for an ad provider and holds the two maps its subclasses share: a cache of
 * ad items keyed by id, and a table from scene to default id that each subclass constructor fills
 * in. Callers reach ads only through these abstract load, show and enabled methods plus
 * getRealAdItem.
 */
package com.zenberia.multispace.ads.proxy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AdProviderBase {
    // cached ad items, keyed by ad id
    protected Map<String, BaseAd> itemCache = new ConcurrentHashMap<>();

    // scene name to default ad id
    protected Map<String, String> defaultAdIds = new HashMap<>();

    // create or query ad info
    public abstract BaseAd createAd(AdConfig.AdFormat adFormat, String scene, String id);

    public abstract void showInterstitial(Context context, String scene, String id);

    public abstract void showBanner(Context context, String scene, String id, View container, AdManager.ShowCallback callback);

    public abstract void showNative(Context context, String scene, String id, ViewGroup parentView, AdManager.ShowCallback callback);

    public abstract void loadInterstitial(Context context, String scene, String id, AdManager.LoadCallback callback);

    public abstract boolean isInterstitialEnabled(String sceneName, String adUnitId);

    public abstract void loadNative(Context context, String scene, String id, AdManager.LoadCallback callback);

    public abstract boolean isNativeEnabled(String sceneName, String id);

    public abstract BaseAd getRealAdItem(AdConfig.AdFormat type, String scene, String id);

    public abstract void loadBanner(Context context, String scene, String id, AdManager.LoadCallback callback);

    public abstract boolean isBannerEnabled(String sceneName, String adUnitId);

    /**
     * Does nothing by default, and none of the shown providers override it.
     */
    public void onAdBlocked(String scene,String adId){

    }
}
