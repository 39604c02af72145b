/*
 * Implements the provider operations that the concrete providers share. Each load, show and
 * enabled check resolves the ad id through resolveAdId, fetches the ad item for that id from the
 * subclass's createAd, and delegates to that BaseAd. Load methods call AdManager.invokeFailure and
 * return when the provider's SDK is not ready or the id resolves empty. Interstitial load and
 * check also refuse during the global throttle interval. Each show method first calls its matching
 * enabled check, so a show for an ad that is not ready is dropped with only a log line. Subclasses
 * supply the default id map, the provider id and createAd.
 */
package com.zenberia.multispace.ads.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.AdThrottle;
import com.zenberia.multispace.ads.InsertAdHandlerActivity;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig.AdFormat;
import com.zenberia.multispace.ads.config.AdConfig.AdScenes;
import com.unity3d.tools.device.LogUtils;

public abstract class AbstractAdManager extends AdProviderBase {
    /**
     * A null or blank id falls back to the scene's default in defaultAdIds. A scene with no
     * default yields null, which every caller treats as "no ad".
     */
    public String resolveAdId(String sceneName, String id) {
        if (TextUtils.isEmpty(id)) {
            return defaultAdIds.get(sceneName);
        }
        return id;
    }

    protected boolean isInGlobalInterval(String sceneName) {
        // The shortcut insert scene bypasses the global throttle; every other scene defers to
        // AdThrottle.isWithinGlobalInterval().
        if (TextUtils.equals(sceneName, AdScenes.SHORTCUT_INSERT_SCENE)) {
            return false;
        } else {
            return AdThrottle.isWithinGlobalInterval();
        }
    }

    // whether the SDK of this provider has been initialized
    protected boolean isSdkInitialized() {
        // Readiness is read from the AdManager singleton, keyed by this provider's getProviderId()
        // value.
        return AdManager.getInstance().isReady(getProviderId());
    }

    @Override
    public boolean isInterstitialEnabled(String sceneName, String adUnitId) {
        // The throttle is checked before the id is resolved, so a throttled scene returns false
        // without asking createAd for an item.
        if (isInGlobalInterval(sceneName)) {
            LogUtils.Logger.d("AdMgr", getProviderId() + " " + sceneName + " in Global interval");
            return false;
        }

        adUnitId = resolveAdId(sceneName, adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        // Each provider shown here caches one item per id in createAd, so this reads the load
        // state of that shared item. For example, a blank id on MAIN_INSERT_SCENE in
        // AdMobAdProvider resolves to SECOND_UNIT_ID, and the same AdMobAd answers for all four
        // insert scenes.
        BaseAd ad = createAd(AdFormat.INSERT, sceneName, adUnitId);
        return ad.isAdLoaded();
    }

    @Override
    public void loadInterstitial(Context context, String sceneName, String adUnitId, AdManager.LoadCallback callback) {
        if (isInGlobalInterval(sceneName)) {
            LogUtils.Logger.d("AdMgr", getProviderId() + " " + sceneName + " in Global interval");
            AdManager.invokeFailure(callback);
            return;
        }

        // check app init
        if (!isSdkInitialized()) {
            AdManager.invokeFailure(callback);
            LogUtils.Logger.d("AdMgr", "sdk not init");
            return;
        }

        adUnitId = resolveAdId(sceneName, adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            AdManager.invokeFailure(callback);
            LogUtils.Logger.d("AdMgr", "ad id is empty，not load ad：" + sceneName);
            return;
        }

        final BaseAd ad = createAd(AdFormat.INSERT, sceneName, adUnitId);
        // The callback is handed to the BaseAd, which reports the result of the load.
        ad.loadInterstitial(context, callback);
    }


    @Override
    public boolean isBannerEnabled(String sceneName, String adUnitId) {
        // Banner and native checks skip the throttle and SDK tests; they depend only on a
        // resolvable id and the item's own state.
        adUnitId = resolveAdId(sceneName, adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        BaseAd ad = createAd(AdFormat.BANNER, sceneName, adUnitId);
        return ad.canShowInline();
    }

    @Override
    public void loadBanner(Context context, String scene, String adUnitId, AdManager.LoadCallback callback) {
        // check sdk
        if (!isSdkInitialized()) {
            AdManager.invokeFailure(callback);
            return;
        }

        // check id
        adUnitId = resolveAdId(scene, adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            AdManager.invokeFailure(callback);
            LogUtils.Logger.d("AdMgr", "ad id is empty，not load：" + scene);
            return;
        }

        final BaseAd ad = createAd(AdFormat.BANNER, scene, adUnitId);

        ad.loadBannerAd(context, callback);
    }

    @Override
    public void loadNative(Context context, String sceneName, String adUnitId, AdManager.LoadCallback callback) {
        // check sdk
        if (!isSdkInitialized()) {
            AdManager.invokeFailure(callback);
            return;
        }

        // check id
        adUnitId = resolveAdId(sceneName, adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            AdManager.invokeFailure(callback);
            LogUtils.Logger.d("AdMgr", "ad id is empty，not load：" + sceneName);
            return;
        }

        final BaseAd ad = createAd(AdFormat.NATIVE, sceneName, adUnitId);
        ad.loadNativeAd(context, callback);
    }

    @Override
    public boolean isNativeEnabled(String sceneName, String adUnitId) {
        adUnitId = resolveAdId(sceneName, adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        BaseAd ad = createAd(AdFormat.NATIVE, sceneName, adUnitId);
        return ad.isNativeLoaded();
    }

    @Override
    public void showInterstitial(Context context, String adScene, String adUnitId) {
        // isInterstitialEnabled already applied the throttle and id checks, so past this point the
        // id resolves to a non-empty value.
        if (!isInterstitialEnabled(adScene, adUnitId)) {
            LogUtils.Logger.d("AdMgr", "insert unEnable，not show：" + adScene);
            return;
        }

        adUnitId = resolveAdId(adScene, adUnitId);
        // Only the main insert scene is shown directly with the caller's context; every other
        // scene is handed to InsertAdHandlerActivity with the scene, the resolved id and the
        // provider id.
        if (TextUtils.equals(AdScenes.MAIN_INSERT_SCENE, adScene)) {
            final BaseAd ad = createAd(AdFormat.INSERT, adScene, adUnitId);
            ad.showInterstitial(context, adScene);
        } else {
            InsertAdHandlerActivity.start(adScene, adUnitId, getProviderId());
        }
    }

    @Override
    public void showBanner(Context context, String sceneName, String adUnitId, View container, AdManager.ShowCallback callback) {
        if (!isBannerEnabled(sceneName, adUnitId)) {
            LogUtils.Logger.d("AdMgr", "Banner不可用，不去显示：" + sceneName);
            return;
        }

        // The id is resolved again because isBannerEnabled worked on its own copy; because that
        // check passed, the id is non-empty here.
        final BaseAd ad = createAd(AdFormat.BANNER, sceneName, resolveAdId(sceneName, adUnitId));
        ad.showInlineAd(context, container, callback);
    }

    @Override
    public void showNative(Context context, String sceneName, String adUnitId, ViewGroup parentView, AdManager.ShowCallback callback) {
        if (!isNativeEnabled(sceneName, adUnitId)) {
            LogUtils.Logger.d("AdMgr", "Native not Enable，not show：" + sceneName);
            return;
        }

        final BaseAd ad = createAd(AdFormat.NATIVE, sceneName, resolveAdId(sceneName, adUnitId));
        ad.showNativeAd(context, parentView, sceneName, callback);
    }

    @Override
    public BaseAd getRealAdItem(AdFormat type, String sceneName, String id) {
        // Returns null when no id resolves; otherwise it returns the item from createAd whether or
        // not it has loaded.
        id = resolveAdId(sceneName, id);
        LogUtils.Logger.d("AdMgr", "getRealAdItem(" + type.name() + "," + sceneName + "," + id);
        if (!TextUtils.isEmpty(id)) {
            return createAd(type, sceneName, id);
        }

        return null;
    }

    /**
     * This is the key used in AdManager.isReady and the value handed to
     * InsertAdHandlerActivity.
     */
    protected abstract String getProviderId();
}
