/*
 * Ad provider that serves only interstitials, handing them to VirtualAdManager under the
 * PROXY_SOURCE code. Every interstitial path first checks ProxyConfig.useProxy. It then needs a
 * non-empty id in defaultAdIds for the scene. The caller's adId is ignored for that lookup.
 * onAdBlocked can replace a scene's id at runtime, and the synchronized methods share that map and
 * itemCache.
 */
package com.zenberia.multispace.ads.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig;
import com.unity3d.tools.device.LogUtils.Logger;

public class ProxyAdProvider extends AbstractAdManager {


    /**
     * Seeds the inherited map for just three insert scenes. Any other position yields a null id
     * and takes the failure path.
     */
    public ProxyAdProvider() {
        defaultAdIds.put(AdConfig.AdScenes.MAIN_INSERT_SCENE, ProxyConfig.fbIdMain);
        defaultAdIds.put(AdConfig.AdScenes.RESUME_INSERT_SCENE, ProxyConfig.fbIdResume);
        defaultAdIds.put(AdConfig.AdScenes.VAPP_SPLASH_INSERT_SCENE, ProxyConfig.fbIdVapp);
    }

    @Override
    protected String getProviderId() {
        return AdConfig.AdProviderCodes.PROXY_SOURCE;
    }

    /**
     * Banner and native loads always report failure at once through AdManager.invokeFailure.
     */
    @Override
    public void loadBanner(Context context, String position, String adId, AdManager.LoadCallback callback) {
        AdManager.invokeFailure(callback);
    }

    @Override
    public void loadNative(Context context, String position, String adId, AdManager.LoadCallback callback) {
        AdManager.invokeFailure(callback);
    }


    /**
     * Fails through the callback when the proxy is off or the scene has no id. Otherwise the
     * preload and the callback both go to VirtualAdManager.
     */
    @Override
    public void loadInterstitial(Context context, String position, String adId, AdManager.LoadCallback callback) {
        if (!ProxyConfig.useProxy) {
            AdManager.invokeFailure(callback);
            return;
        }
        String fbId = defaultAdIds.get(position);
        if (TextUtils.isEmpty(fbId)) {
            Logger.logWarning("AdMgr", "proxy adId is empty!");
            AdManager.invokeFailure(callback);
            return;
        }
        VirtualAdManager.getInstance().preloadInsert(AdConfig.AdProviderCodes.PROXY_SOURCE, fbId, position, callback);
    }

    /**
     * Banner and native shows do nothing, and their callbacks are never invoked.
     */
    @Override
    public void showBanner(Context context, String position, String adId, View adContainer, AdManager.ShowCallback listener) {

    }

    @Override
    public void showNative(Context context, String position, String adId, ViewGroup adContainer, AdManager.ShowCallback callback) {

    }

    /**
     * Returns silently on every gate. The show callback is empty, so the show's outcome is not
     * reported to the caller.
     */
    @Override
    public void showInterstitial(Context context, String position, String adId) {
        if (!ProxyConfig.useProxy) {
            return;
        }
        String fbId = defaultAdIds.get(position);
        if (TextUtils.isEmpty(fbId)) {
            return;
        }
        if (isInterstitialEnabled(position, adId)) {
            VirtualAdManager.getInstance().showInsert(AdConfig.AdProviderCodes.PROXY_SOURCE, fbId, position, false, new AdManager.ShowCallback() {
                @Override
                public void onFailed() {

                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }

    @Override
    public boolean isBannerEnabled(String position, String adId) {
        return false;
    }

    @Override
    public boolean isNativeEnabled(String position, String adId) {
        return false;
    }

    /**
     * Enabled only when useProxy is set, the scene has an id, and VirtualAdManager reports an
     * insert ready for that source, id and position.
     */
    @Override
    public boolean isInterstitialEnabled(String position, String adId) {
        if (!ProxyConfig.useProxy) {
            return false;
        }
        String fbId = defaultAdIds.get(position);
        if (TextUtils.isEmpty(fbId)) {
            return false;
        }
        return VirtualAdManager.getInstance().isInsertEnabled(AdConfig.AdProviderCodes.PROXY_SOURCE, fbId, position);
    }

    /**
     * Overwrites the scene's id so later loads and shows use the new one. An empty id leaves the
     * old mapping.
     */
    @Override
    public synchronized void onAdBlocked(String position, String fbId) {
        if (!TextUtils.isEmpty(fbId)) {
            defaultAdIds.put(position, fbId);
        }

    }

    /**
     * Always returns null.
     */
    @Override
    public BaseAd createAd(AdConfig.AdFormat format, String position, String adId) {
        return null;
    }

    /**
     * Looks up itemCache by adId only, ignoring format and position. Returns null when nothing is
     * cached.
     */
    @Override
    public synchronized BaseAd getRealAdItem(AdConfig.AdFormat format, String position, String adId) {
        BaseAd item = itemCache.get(adId);
        if (item == null) {
            return null;
        }
        return item;

    }


}
