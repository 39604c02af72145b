/*
 * Base for the ad wrappers in this package. It holds the format, ad unit id, placement and source
 * code each wrapper works with, and declares the load and show operations a wrapper must supply.
 * Shared helpers build log and event keys and record when an ad is shown. They also turn AppLovin
 * MAX or AdMob revenue data into an AdImpression, which reportRevenue logs and sends to
 * FirebaseStatistics.
 */
package com.zenberia.multispace.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.config.AdConfigStore;
import com.zenberia.multispace.apps.FeatureFlags;
import com.google.android.gms.ads.AdValue;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.device.analytics.AdImpression;
import com.unity3d.tools.device.analytics.FirebaseStatistics;

public abstract class BaseAd {
    public static final int DEFAULT_PRIORITY = 90;
    protected AdConfig.AdFormat adType;
    protected String placement;
    public boolean loadTimedOut = false;
    protected String adUnitId;
    protected String sourceId;

    public BaseAd(AdConfig.AdFormat adType, String adUnitId, String placement, String sourceId) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.placement = placement;
        this.sourceId = sourceId;
    }

    public abstract boolean canShowInline();

    public String getSourceId() {
        return sourceId;
    }

    /**
     * A new placement changes every key built afterwards by the one-argument buildKey.
     */
    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public abstract boolean isNativeLoaded();

    public abstract void releaseSceneAds(Context context, String scene);

    public abstract boolean isAdLoaded();

    public abstract boolean showInterstitial(Context context, String adId);

    public abstract boolean showInlineAd(Context context, View containerView, AdManager.ShowCallback callback);

    public abstract boolean showNativeAd(Context context, ViewGroup containerView, String placement, AdManager.ShowCallback callback);

    public abstract void loadBannerAd(Context context, AdManager.LoadCallback callback);

    public abstract void loadNativeAd(Context context, AdManager.LoadCallback callback);

    public abstract void loadInterstitial(Context context, AdManager.LoadCallback callback);

    /**
     * scene must not be null, since equals is called on it. Every scene updates its own last-show
     * time; each scene except the shortcut insert scene also updates the global insert-ad time.
     */
    protected void recordShow(String scene) {
        if (!scene.equals(AdConfig.AdScenes.SHORTCUT_INSERT_SCENE)) {
            FeatureFlags.setInsertAdTime(System.currentTimeMillis());
        }
        AdConfigStore.setLastShowTime(scene, System.currentTimeMillis());
    }

    /**
     * Appends the current placement: with placement "home", "load" becomes "load_home".
     */
    public String buildKey(String action) {
        return action + "_" + placement;
    }

    /**
     * Joins its two arguments in the order given and ignores the placement field, so
     * ("admob_o_show", "home") gives "admob_o_show_home".
     */
    public String buildKey(String placement, String action) {
        return placement + "_" + action;
    }

    /**
     * A null ad reports nothing. The revenue is used as MAX returns it, with no unit change, and
     * empty network or format names become empty strings.
     */
    public void reportMaxRevenue(MaxAd maxAd, String adFormat) {
        if (maxAd == null) {
            return;
        }
        AdImpression impression = new AdImpression();
        impression.value = maxAd.getRevenue();
        impression.adNetwork = TextUtils.isEmpty(maxAd.getNetworkName()) ? "" : maxAd.getNetworkName();
        impression.adFormat = TextUtils.isEmpty(adFormat) ? "" : adFormat;
        impression.adUnitName = adUnitId;
        impression.adPlatform = "appLovin";

        Logger.log("AdMgr", "ACSTAT revenue=" + impression.value + " network=" + impression.adNetwork + " adFormat=" + impression.adFormat);

        reportRevenue(impression);
    }

    /**
     * Returns the context's string form followed by scene. A non-Activity ContextWrapper is
     * described by its base context, and an Activity or any other context is described by itself.
     */
    protected String describeContext(Context context, String scene) {
        String simpleName;
        if (context instanceof ContextWrapper) {
            simpleName = !(context instanceof Activity) ? ((ContextWrapper) context).getBaseContext() + scene : context + scene;
        } else {
            simpleName = context + scene;
        }
        return simpleName;
    }


    /**
     * responseInfo carries the mediation adapter class name and is stored as the network. AdMob
     * gives the value in micros, so 12,500 micros becomes 0.0125.
     */
    public void reportAdMobRevenue(AdValue adValue, String responseInfo, String adFormat) {
        if (adValue == null) {
            return;
        }
        AdImpression impression = new AdImpression();
        impression.value = (double) adValue.getValueMicros() / 1000000d;
        impression.adNetwork = TextUtils.isEmpty(responseInfo) ? "" : responseInfo;
        impression.adFormat = TextUtils.isEmpty(adFormat) ? "" : adFormat;
        impression.adUnitName = adUnitId;
        impression.adPlatform = "AdMob";

        reportRevenue(impression);
    }

    /**
     * Every impression is logged, sent both as an impression event and as a revenue event, and its
     * value is passed to accumulateAdsRevenue.
     */
    private void reportRevenue(AdImpression impression) {
        Logger.log("AdMgr", "ACStat revenue=" + impression.value + " network=" + impression.adNetwork + " adFormat=" + impression.adFormat + " mediation=" + impression.adPlatform);
        FirebaseStatistics.getInstance().sendAdImpression(impression);
        FirebaseStatistics.getInstance().sendAdImpressionRevenue(impression);
        FirebaseStatistics.getInstance().accumulateAdsRevenue(impression.value);
    }
}
