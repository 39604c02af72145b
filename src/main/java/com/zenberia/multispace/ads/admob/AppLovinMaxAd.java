/*
 * Wraps AppLovin MAX interstitial and banner ads, loading one ad at a time and keeping the loaded
 * one until it is shown or expires. A load sets loading, increments loadId, stores the caller's
 * callback and posts a 90-second timeout task. Each SDK result is handled on the UI thread. It is
 * kept only if loading is still set and its id equals loadId; otherwise its ad is destroyed. A
 * loaded interstitial sits in interstitial until a show hands it to the SDK. A loaded banner sits
 * in banner until showInlineAd puts its view into a container and moves its holder into
 * bannerCache, where releaseSceneAds later destroys it.
 */
package com.zenberia.multispace.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.util.EditTextHelper;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves AppLovin MAX interstitials (loadInterstitial, showInterstitial) and banners (loadBannerAd,
 * showInlineAd). Only one load runs at a time, guarded by loading. The load result and the
 * 90-second timeout race on the UI thread, and the first to run decides the outcome.
 */
public class AppLovinMaxAd extends BaseAd {
    /**
     * Banners already placed by showInlineAd, keyed by the describeContext string built from the
     * context and this ad's placement. releaseBanner destroys one key's list and removes the key.
     */
    private final HashMap<String, List<BannerAdHolder>> bannerCache = new HashMap<>(2);
    /**
     * Every MaxAdView still held, whether loaded or on screen. Load callbacks check it, so a held
     * view that reports a new load is left alone while any other stray view is destroyed.
     */
    private final CopyOnWriteArrayList<MaxAdView> bannerViews = new CopyOnWriteArrayList<>();
    /**
     * The loaded banner not yet shown. showInlineAd moves it into bannerCache and sets this to
     * null.
     */
    private BannerAdHolder banner;
    /**
     * The loaded interstitial. It is set by InterstitialLoadedTask and dropped on show or on
     * timeout.
     */
    InterstitialAdHolder interstitial;
    /**
     * Last position passed to showInterstitialScene, read only for logging in onAdHidden.
     */
    String showScene;
    boolean loading = false;
    // Numbers each load, so a result can tell whether its own load is the pending one.
    int loadId;
    /**
     * Callback of the pending load, used by the timeout tasks. Result handlers report to the
     * callback captured at load start and then set this to null.
     */
    AdManager.LoadCallback callback;
    // Gives up on a pending interstitial load once the timeout has passed.
    Runnable insertTimeoutTask = () -> {
        // Setting loadTimedOut to true marks the pending load as abandoned. The load callbacks check it
        // and drop any later result, so the callback is told only once.
        loadTimedOut = true;
        // Clearing loading lets the next load start. A late result then fails the !loading check
        // in its task, and its ad is destroyed.
        loading = false;
        interstitial = null;
        // Inside the lambda, this is the enclosing AppLovinMaxAd, so the call drops any further
        // posting of this same task.
        UiHandler.removeCallbacks(this.insertTimeoutTask);
        // The field still holds the pending load's callback here, since a result that reported
        // first would also have removed this task.
        AdManager.invokeFailure(callback);
        callback = null;
        Logger.e("AdMgr", buildKey("max_insert_failed") + " Error code: 999 internet timeout!" + adUnitId);
    };
    // Gives up on a pending banner load once the timeout has passed.
    private Runnable bannerTimeoutTask = () -> {
        loadTimedOut = true;
        loading = false;
        // Drops the banner reference. The view being loaded is destroyed when its late result
        // finds loading cleared, unless that view is in bannerViews.
        banner = null;
        UiHandler.removeCallbacks(this.bannerTimeoutTask);
        AdManager.invokeFailure(callback);
        callback = null;
        Logger.e("AdMgr", buildKey("max_banner_failed") + " Error code: 999 internet timeout!" + adUnitId);
    };

    public AppLovinMaxAd(AdConfig.AdFormat adFormat, String adUnitId, String placement) {
        super(adFormat, adUnitId, placement, AdConfig.AdProviderCodes.MAX_SOURCE);
    }

    @Override
    public boolean showInterstitial(Context context, String position) {
        // Only interstitial-format instances can show; banner instances return false at once.
        if (adType != AdConfig.AdFormat.INSERT) return false;
        // recordShow runs only after showAd has been called on the SDK ad.
        if (showInterstitialScene(position)) {
            recordShow(position);
            return true;
        }
        return false;
    }

    @Override
    public void loadBannerAd(Context context, AdManager.LoadCallback callback) {
        // A wrong format and a load in progress both fall through to the log at the end without
        // calling callback, so the caller hears nothing from that call.
        if (adType == AdConfig.AdFormat.BANNER && !loading) {
            if (banner != null) {
                // A banner still valid (under 55 minutes old) answers at once without a new load.
                if (banner.isValid()) {
                    AdManager.invokeSuccess(callback);
                    Logger.d("AdMgr", "max_banner has cache, return");
                    return;
                } else {
                    // The expired view leaves bannerViews before clear destroys it, so the list
                    // keeps only views still in use.
                    bannerViews.remove(banner.getValue());
                    banner.clear();
                    Logger.d("AdMgr", "destroy last timeout max banner ad before start load");
                }
            }
            // The passed context is not used; the view is built on AppContext.get().
            MaxAdView adView = new MaxAdView(adUnitId, AppContext.get());
            loading = true;
            loadTimedOut = false;
            this.callback = callback;
            // id is the new loadId and is captured by the listener. Example: with loadId 4 this
            // load gets 5, and a late result from load 4 fails id != loadId, so its view is
            // destroyed.
            final int id = ++loadId;
            Logger.d("AdMgr", "max banner loading..." + placement, adUnitId);
            // 50 dp converted to pixels for the current density. showInlineAd later replaces these
            // params with centered ones of the same height.
            int heightPx = AppLovinSdkUtils.dpToPx(AppContext.get(), 50);
            adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdExpanded(MaxAd ad) {
                    Logger.d("AdMgr", "onAdExpanded", adUnitId);
                }

                @Override
                public void onAdCollapsed(MaxAd ad) {
                    Logger.d("AdMgr", "onAdCollapsed", adUnitId);
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    UiHandler.runOnUiThread(() -> {
                        // Only the pending load's result counts. A view whose load was given up
                        // is destroyed; a stored view reporting again is left as it is.
                        if (!loading || id != loadId) {
                            // Views in bannerViews are the stored or shown banners; destroying
                            // them here would blank a banner in use.
                            if (!bannerViews.contains(adView)) adView.destroy();
                            return;
                        }
                        // loading is cleared before the callback runs, so a callback that starts
                        // another load is not turned away.
                        loading = false;
                        if (loadTimedOut) return;
                        UiHandler.removeCallbacks(bannerTimeoutTask);
                        Logger.d("AdMgr", "max banner load done", ad.getNetworkName(), placement, adUnitId);
                        // A view already held is not wrapped again, so its existing holder and its
                        // age stay as they are.
                        if (!bannerViews.contains(adView)) {
                            banner = new BannerAdHolder(adView, ad);
                            bannerViews.add(adView);
                        }
                        // callback here is the loadBannerAd parameter captured by the listener,
                        // not the field, so it reaches this load's caller.
                        AdManager.invokeSuccess(callback);
                        AppLovinMaxAd.this.callback = null;
                    });
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    Logger.d("AdMgr", "max_banner_onAdDisplayed " + placement, adUnitId);

                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    Logger.d("AdMgr", placement + " max_banner_hidden", ad.getNetworkName(), adUnitId);
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    Logger.d("AdMgr", placement + " max_banner_clicked");
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    UiHandler.runOnUiThread(() -> {
                        // Same filter as onAdLoaded. For the pending load, the failed view is not
                        // stored anywhere after this.
                        if (!loading || id != loadId) {
                            if (!bannerViews.contains(adView)) adView.destroy();
                            return;
                        }
                        loading = false;
                        if (loadTimedOut) return;
                        UiHandler.removeCallbacks(bannerTimeoutTask);
                        Logger.d("AdMgr",
                                "max_banner_load_failed  ErrorCode = " + error.getCode() + " message:" + error.getMessage(),
                                placement, AppLovinMaxAd.this.adUnitId);
                        AdManager.invokeFailure(callback);
                        AppLovinMaxAd.this.callback = null;
                    });
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    Logger.d("AdMgr",
                            "max_banner_display_failed  ErrorCode = " + error.getCode() + " message: " + error.getMessage(),
                            placement, adUnitId);
                }
            });
            // Revenue from this view goes to reportMaxRevenue, tagged with the ad format name.
            adView.setRevenueListener(ad -> reportMaxRevenue(ad, adType.toString()));
            // Posted before loadAd, so the 90 seconds cover the whole load.
            UiHandler.postDelayed(bannerTimeoutTask, TimeUnit.SECONDS.toMillis(90));
            // Auto refresh is stopped before the first load, so the SDK does not refresh this view
            // on its own schedule.
            pauseAutoRefresh(adView);
            adView.loadAd();
            return;
        }
        Logger.d("AdMgr", placement + " max_banner is loading, return", adUnitId);
    }


    /**
     * Shows the cached interstitial at most once. The holder is dropped after showing, so the next
     * show needs another loadInterstitial.
     */
    public boolean showInterstitialScene(String positionName) {
        boolean show = false;
        // isAdLoaded also requires the SDK to report the ad ready and the ad to be under 55
        // minutes old.
        if (this.isAdLoaded()) {
            // positionName is passed to the SDK's showAd as the placement for this impression.
            interstitial.getValue().showAd(positionName);
            show = true;
            showScene = positionName;
            // Dropped without clear, because the SDK is still showing this ad. The listener
            // destroys it in onAdHidden.
            interstitial = null;
            FirebaseStatistics.getInstance().sendEventWithValue(buildKey("max_show", positionName), "adId", adUnitId);
            Logger.d("AdMgr", "max_show__" + positionName);
        }
        return show;
    }

    @Override
    public boolean isNativeLoaded() {
        return false;
    }

    @Override
    public boolean isAdLoaded() {
        // False when nothing is held, when the SDK reports the ad not ready, or when it is 55
        // minutes old or more.
        return interstitial != null && interstitial.isValid();
    }

    @Override
    public void loadInterstitial(Context context, AdManager.LoadCallback callback) {
        // If any of these checks fails, only the log at the end runs and callback is not called.
        if (adType == AdConfig.AdFormat.INSERT && !loading && context != null) {
            if (isAdLoaded()) {
                Logger.d("AdMgr", placement + " max has cached, return");
                AdManager.invokeSuccess(callback);
                return;
            }
            Activity activity = null;
            if (context instanceof Activity) activity = (Activity) context;
            // A context that is not an Activity, or one that is finishing, fails at once without
            // setting loading, so a later call can try again.
            if (activity == null || activity.isFinishing()) {
                AdManager.invokeFailure(callback);
                return;
            }
            loading = true;
            loadTimedOut = false;
            this.callback = callback;
            // This must come before the listener is built, because the listener's id field copies
            // loadId when it is constructed. Example: loadId 6 becomes 7 and the listener keeps 7.
            // Building the listener first would keep 6, and every result would be dropped as
            // stale.
            loadId++;
            Logger.d("AdMgr", buildKey("max_insert_loading"), adUnitId);
            MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            // The listener is an inner class of this object and also receives this as owner; both
            // refer to the same instance.
            InterstitialAdListener listAdListener = new InterstitialAdListener(this, interstitialAd, callback);
            interstitialAd.setListener(listAdListener);
            interstitialAd.loadAd();
            // A result within 90 seconds removes this task. Otherwise the task fires, reports
            // failure and marks the load as abandoned.
            UiHandler.postDelayed(insertTimeoutTask, TimeUnit.SECONDS.toMillis(90));
            return;
        }
        Logger.d("AdMgr", placement + " max is loading, return");
    }

    /**
     * Destroys every banner placed under this context and scene, then forgets the key. A missing
     * key leads only to the remove.
     */
    public void releaseBanner(Context context, String scene) {
        String key = describeContext(context, scene);
        List<BannerAdHolder> bannerAds = bannerCache.get(key);
        if (bannerAds != null) {
            for (BannerAdHolder adHolder : bannerAds) {
                if (adHolder != null) {
                    // The view leaves bannerViews before it is destroyed, so the list keeps only
                    // views still in use.
                    bannerViews.remove(adHolder.getValue());
                    adHolder.clear();
                }
            }
        }
        bannerCache.remove(key);
    }

    private void pauseAutoRefresh(MaxAdView adView) {
        if (adView == null) return;
        // The parameter is set first so it is in place when stopAutoRefresh runs.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();
    }

    @Override
    public boolean canShowInline() {
        // False after showInlineAd, which hands banner off and sets it to null, until another load
        // finishes.
        return banner != null && banner.isValid();
    }

    @Override
    public boolean showInlineAd(Context context, View target, AdManager.ShowCallback callback) {
        // Failure goes to callback only when callback is not null; the method returns false either
        // way.
        if (adType != AdConfig.AdFormat.BANNER || !canShowInline()) {
            if (callback != null) callback.onFailed();
            return false;
        }
        // target must be a ViewGroup; any other View throws ClassCastException here.
        ViewGroup parent = (ViewGroup) target;
        // The banner view is taken out of any parent first, since Android's addView throws when a
        // child already has a parent.
        EditTextHelper.detachFromParent(banner.getValue());
        // Only a MaxAdView at index 0 is destroyed. removeAllViews then detaches every child
        // without destroying the others.
        if (parent.getChildCount() != 0) {
            View childAt = parent.getChildAt(0);
            if (childAt instanceof MaxAdView) {
                ((MaxAdView) childAt).destroy();
            }
        }
        parent.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppLovinSdkUtils.dpToPx(context, 50));
        params.gravity = Gravity.CENTER;
        // The view is tagged with this ad's placement before it is added.
        banner.getValue().setPlacement(placement);
        banner.getValue().setLayoutParams(params);
        parent.addView(banner.getValue());
        Logger.d("AdMgr", "max_banner_show", placement, adUnitId);
        // The key uses this ad's placement, so releaseBanner finds this list only when its scene
        // gives the same describeContext key.
        String hKey = describeContext(context, placement);
        List<BannerAdHolder> bannerAdHolders = bannerCache.get(hKey);
        if (bannerAdHolders == null) {
            bannerAdHolders = new LinkedList<>();
        }
        // The shown banner now belongs to bannerCache. banner is cleared, so canShowInline stays
        // false until the next loadBannerAd.
        bannerAdHolders.add(banner);
        bannerCache.put(hKey, bannerAdHolders);
        banner = null;
        // The show event is sent only when a callback is given.
        if (callback != null) {
            callback.onSuccess();
            FirebaseStatistics.getInstance().sendEventWithValue(buildKey("max_show"), "adId", adUnitId);
        }
        return true;
    }

    @Override
    public boolean showNativeAd(Context context, ViewGroup container, String scene, AdManager.ShowCallback callback) {
        return false;
    }

    @Override
    public void loadNativeAd(Context context, AdManager.LoadCallback callback) {
    }

    @Override
    public void releaseSceneAds(Context context, String from) {
        // Only banner instances hold scene ads; interstitial instances ignore the call.
        if (adType == AdConfig.AdFormat.BANNER) {
            releaseBanner(context, from);
        }
    }

    /**
     * Holds a loaded interstitial. It is valid only while the SDK reports it ready and it is under
     * 55 minutes old, counted from createdAt.
     */
    static class InterstitialAdHolder extends ExpiringValue<MaxInterstitialAd> {
        public InterstitialAdHolder(MaxInterstitialAd adInfo) {
            super(adInfo);
        }

        @Override
        public void clear() {
            // value is read once into a local, so the null check and destroy act on the same
            // object.
            MaxInterstitialAd tmp = value;
            if (tmp != null) {
                tmp.destroy();
                value = null;
            }
        }

        @Override
        public boolean isValid() {
            MaxInterstitialAd tmp = value;
            if (tmp == null) return false;
            if (!tmp.isReady()) return false;
            // Example: an ad loaded at minute 0 is still valid at 54:59 and invalid from 55:00 on.
            return (System.currentTimeMillis() - createdAt) < TimeUnit.MINUTES.toMillis(55);
        }

        @Override
        public MaxInterstitialAd getValue() {
            return value;
        }
    }

    /**
     * Holds a loaded banner view together with the MaxAd reported for it.
     */
    private static class BannerAdHolder extends ExpiringValue<MaxAdView> {

        MaxAd ad;

        public BannerAdHolder(MaxAdView maxAdView, MaxAd ad) {
            super(maxAdView);
            this.ad = ad;
        }

        @Override
        public void clear() {
            MaxAdView v = value;
            if (v != null) {
                v.destroy();
                value = null;
            }
        }

        @Override
        public boolean isValid() {
            if (ad == null) return false;
            // Unlike the interstitial holder, there is no SDK readiness check here. A null MaxAd
            // makes the holder invalid.
            return (System.currentTimeMillis() - (this).createdAt) < TimeUnit.MINUTES.toMillis(55) && !shown;
        }

        public MaxAd getAd() {
            return ad;
        }
    }

    /**
     * Holds the callback captured when the load started. The result tasks report to it, not to
     * owner.callback.
     */
    class InterstitialAdListener implements MaxAdListener {

        /**
         * owner is the same instance as the enclosing AppLovinMaxAd; the tasks use both.
         */
        final AppLovinMaxAd owner;
        final MaxInterstitialAd ad;
        final AdManager.LoadCallback callback;
        // The load this listener answers for.
        final int id = loadId;

        InterstitialAdListener(AppLovinMaxAd owner, MaxInterstitialAd ad, AdManager.LoadCallback callback) {
            this.owner = owner;
            this.ad = ad;
            this.callback = callback;
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            Logger.d("AdMgr", owner.buildKey("max_insert_done"), owner.adUnitId);
            // The result is handled in a task posted with runOnUiThread, so its state changes
            // happen on the UI thread.
            UiHandler.runOnUiThread(new InterstitialLoadedTask(this));
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Logger.e("AdMgr", owner.buildKey("max_insert_failed") + " errMsg=" + error.getMessage());
            UiHandler.runOnUiThread(new InterstitialLoadFailedTask(this));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Logger.d("AdMgr", "onAdDisplayed", owner.adUnitId);
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Logger.d("AdMgr", owner.placement + " onAdHidden  mShowScene:" + owner.showScene);
            // The shown ad is no longer held anywhere; the next show loads a new one.
            this.ad.destroy();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Logger.e("AdMgr", "onAdDisplayFailed:" + error.getMessage(), owner.adUnitId);
        }

        class InterstitialLoadedTask implements Runnable {

            final InterstitialAdListener listener;

            InterstitialLoadedTask(InterstitialAdListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // Only the pending load's result counts; the ad of a load given up is destroyed.
                if (!owner.loading || listener.id != owner.loadId) {
                    // A result for a load that was given up or replaced destroys only its own ad,
                    // leaving the current interstitial untouched.
                    listener.ad.destroy();
                    return;
                }
                owner.loading = false;
                if (owner.loadTimedOut) return;
                UiHandler.removeCallbacks(owner.insertTimeoutTask);
                // listener.owner is the same object as owner. The new holder's createdAt starts
                // the 55-minute validity.
                listener.owner.interstitial = new InterstitialAdHolder(listener.ad);
                // Revenue reporting is attached only once the ad has loaded and is kept.
                listener.ad.setRevenueListener(ad -> listener.owner.reportMaxRevenue(ad, listener.owner.adType.toString()));
                // callback is the listener's field, which is the one passed to this load's
                // loadInterstitial.
                AdManager.invokeSuccess(callback);
                owner.callback = null;
            }
        }

        class InterstitialLoadFailedTask implements Runnable {

            final InterstitialAdListener listener;

            InterstitialLoadFailedTask(InterstitialAdListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                if (!owner.loading || listener.id != owner.loadId) {
                    listener.ad.destroy();
                    return;
                }
                owner.loading = false;
                if (owner.loadTimedOut) return;
                UiHandler.removeCallbacks(owner.insertTimeoutTask);
                // The failed ad is destroyed and nothing is stored, so isAdLoaded stays false.
                listener.ad.destroy();
                AdManager.invokeFailure(callback);
                listener.owner.callback = null;
            }
        }

    }

}
