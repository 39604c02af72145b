/*
 * Loads and shows an AdMob app-open ad for the INSERT format and does nothing for other formats.
 * loadInterstitial runs one load at a time, numbers it and posts a 15-second timeout. Whichever
 * comes first, the load result or the timeout, reports to the stored callback and clears it. A
 * loaded ad stays in loadedAd until it is shown, which discards it, or until it is 235 minutes
 * old, after which isAdLoaded is false and a new load is needed. showInterstitial needs an
 * Activity and records the show only when showLoadedAd goes ahead.
 */
package com.zenberia.multispace.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;

import java.util.concurrent.TimeUnit;

public class AdMobOpenAd extends BaseAd {

    /**
     * Holds the ad from a successful load until its show, and is null when none is ready; it is
     * read through isAdLoaded, which also checks its age.
     */
    private LoadedAppOpenAd loadedAd;
    /**
     * Callback of the most recent loadInterstitial caller; it is set to null once a load result or
     * the timeout has been reported to it.
     */
    private AdManager.LoadCallback callback;
    /**
     * True from the start of a load until its result or the timeout is handled; a loadInterstitial
     * call in that time only replaces the callback.
     */
    private boolean isLoading = false;
    /**
     * Set by the timeout and reset to false when each new load starts.
     */
    private boolean timedOut = false;
    // Numbers each load, so a late result of an earlier load is not taken for the pending one.
    private int loadId;
    /**
     * adId of the latest successful show, read only by the show callbacks' log lines.
     */
    private String showingAdId;
    // Fails the pending load when no load result arrives in time.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing isLoading makes any late result of this load stop at the isLoading check in
            // the load callbacks, and lets the next loadInterstitial call start a fresh load.
            timedOut = true;
            isLoading = false;
            UiHandler.removeCallbacks(this);
            // The callback is dropped right after the failure so a late load result cannot reach
            // it again.
            AdManager.invokeFailure(callback);
            callback = null;
            Logger.log("AdMgr", buildKey("AdMob_AD_Open load_failed") + " Error code: " + "999 internet timeout!");
        }
    };

    @Override
    public boolean canShowInline() {
        return false;
    }

    @Override
    public boolean isNativeLoaded() {
        return false;
    }

    @Override
    public void releaseSceneAds(Context context, String scene) {

    }

    /**
     * Tags the wrapper with the AdMob app-open source code; adType must be INSERT for loading or
     * showing to do anything.
     */
    public AdMobOpenAd(AdConfig.AdFormat adType, String adUnitId, String placement) {
        super(adType, adUnitId, placement, AdConfig.AdProviderCodes.ADMOB_OPEN_SOURCE);
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    @Override
    public boolean showInterstitial(@NonNull Context context, String adId) {
        if (adType != AdConfig.AdFormat.INSERT) {
            Logger.log("AdMgr", "AdMob_Ad_Open no support：" + adType);
            return false;
        }
        if (!(context instanceof Activity)) {
            Logger.log("AdMgr", "context not is Activity");
            return false;
        }

        if (showLoadedAd((Activity) context, adId)) {
            showingAdId = adId;
            recordShow(adId);
            return true;
        }

        return false;
    }

    @Override
    public boolean showInlineAd(Context context, View containerView, AdManager.ShowCallback callback) {
        return false;
    }

    @Override
    public boolean showNativeAd(Context context, ViewGroup containerView, String placement, AdManager.ShowCallback callback) {
        return false;
    }

    @Override
    public void loadBannerAd(Context context, AdManager.LoadCallback callback) {

    }

    @Override
    public void loadNativeAd(Context context, AdManager.LoadCallback callback) {

    }

    @Override
    public void loadInterstitial(@NonNull Context context, AdManager.LoadCallback callback) {
        if (adType != AdConfig.AdFormat.INSERT) {
            Logger.log("AdMgr", "AdMob_Ad_Open not support：" + adType);
            return;
        }
        this.callback = callback;
        if (isLoading) {
            Logger.log("AdMgr", "AdMob_Ad_Open is loading return...");
            return;
        }
        if (isAdLoaded()) {
            Logger.log("AdMgr", placement + " AdMob_Ad_Open load done, return", adUnitId);
            AdManager.invokeSuccess(this.callback);
            return;
        }
        Logger.log("AdMgr", buildKey("AdMob_Ad_Open_loading"), adUnitId);
        isLoading = true;
        timedOut = false;
        // For example, if load 3 times out and a new load takes id 4, a late result from load 3
        // fails the id check and is dropped.
        final int id = ++loadId;

        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                UiHandler.runOnUiThread(() -> {
                    // The timeout has already failed this load, or a newer load is pending; a late
                    // result changes nothing.
                    if (!isLoading || id != loadId) return;
                    isLoading = false;
                    if (timedOut) {
                        return;
                    }
                    // Cancels the pending timeout so it cannot report a second, failing result for
                    // a load already answered.
                    UiHandler.removeCallbacks(timeoutRunnable);
                    Logger.log("AdMgr", buildKey("Admob_Ad_Open_load_failed") + " errMsg=" + loadAdError.getMessage());
                    AdManager.invokeFailure(AdMobOpenAd.this.callback);
                    AdMobOpenAd.this.callback = null;
                });
            }

            @Override
            public void onAdLoaded(@NonNull final AppOpenAd ad) {
                UiHandler.runOnUiThread(() -> {
                    if (!isLoading || id != loadId) return;
                    isLoading = false;
                    if (timedOut) {
                        return;
                    }
                    UiHandler.removeCallbacks(timeoutRunnable);
                    loadedAd = null;
                    // A new holder records a fresh creation time, which starts the ad's 235-minute
                    // validity window.
                    loadedAd = new LoadedAppOpenAd(ad);
                    loadedAd.adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
                    Logger.log("AdMgr", buildKey("AdMob_Ad_Open_Done"), adUnitId, loadedAd.adapterClassName);

                    // Each paid event reports revenue tagged with the mediation adapter that
                    // served this ad and the format name ADMOB_OPEN.
                    ad.setOnPaidEventListener(adValue -> {
                        Logger.log("AdMgr","AdMob AdOpen OnPaidEventListener CurrencyCode:" + adValue.getCurrencyCode() + " adValue:"+adValue.getValueMicros());
                        reportAdMobRevenue(adValue, ad.getResponseInfo().getMediationAdapterClassName(), "ADMOB_OPEN");
                    });

                    AdManager.invokeSuccess(AdMobOpenAd.this.callback);
                    AdMobOpenAd.this.callback = null;
                });
            }
        };

        // The timeout is posted before the request, so a load that never calls back still fails
        // after 15 seconds.
        UiHandler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(15));
        AppOpenAd.load(context.getApplicationContext(), adUnitId, buildAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    @Override
    public boolean isAdLoaded() {
        return (loadedAd != null && loadedAd.isValid());
    }

    /**
     * Returns false when isAdLoaded is false. Otherwise it attaches callbacks that only log, sends
     * an admob_o_show event, shows the ad and discards it. The second argument is used as the key
     * suffix, so "home" gives "admob_open_show_home".
     */
    public boolean showLoadedAd(Activity activity, String placement) {
        if (isAdLoaded()) {
            final FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Logger.log("AdMgr", buildKey("ADMOB_OPEN_DISMISS"));
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            Logger.log("AdMgr", buildKey("Admob_Ad_Open_Show_Fail") + " " + showingAdId + adError.getMessage());
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            Logger.log("AdMgr", buildKey("Admob_Ad_Open_Show_Suc") + " " + showingAdId);
                        }

                        @Override
                        public void onAdClicked() {
                            Logger.log("AdMgr", "admob open clicked");
                        }
                    };
            Logger.log("AdMgr", buildKey("admob_open_show", placement),  adUnitId);
            FirebaseStatistics.getInstance()
                    .sendEventWithValue(buildKey("admob_o_show", placement), "adId", adUnitId);

            loadedAd.getValue().setFullScreenContentCallback(fullScreenContentCallback);
            loadedAd.getValue().show(activity);
            loadedAd.shown = true;
            // Dropping the ad after show means each loaded ad is shown at most once; isAdLoaded
            // then returns false until another load completes.
            loadedAd = null;
            return true;
        }
        return false;
    }

    /**
     * Holds a loaded AppOpenAd and the adapter name from its response. It replaces the base
     * 55-minute expiry with 235 minutes (3 h 55 min) and treats a cleared value as invalid.
     */
    private static class LoadedAppOpenAd extends ExpiringValue<AppOpenAd> {
        String adapterClassName = "";

        public LoadedAppOpenAd(AppOpenAd value) {
            super(value);
        }

        @Override
        public void clear() {
            if (value != null) {
                value = null;
            }
        }

        @Override
        public boolean isValid() {
            if (value == null) {
                return false;
            }
            // For example, an ad created 200 minutes ago is still valid, while one created 240
            // minutes ago is not.
            return System.currentTimeMillis() - createdAt < TimeUnit.MINUTES.toMillis(235);
        }
    }
}
