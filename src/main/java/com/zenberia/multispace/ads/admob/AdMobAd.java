/*
 * Loads, caches and displays Google Mobile Ads banner, interstitial and native ads for one ad
 * unit, and guards each load with a 90-second timeout task. A load stores the caller's callback in
 * listener, increments loadId and posts a timeout. SDK results are re-posted through UiHandler and
 * accepted only while that same load is still pending; an accepted result is wrapped in a holder
 * field and reported through AdManager. Showing moves the holder out of its field: interstitials
 * are dropped after show, while banners and native ads are filed under a scene key in cachedAds
 * until releaseSceneAds destroys them.
 */
package com.zenberia.multispace.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;
import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.listener.NativeAdListener;
import com.zenberia.multispace.util.EditTextHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.device.LogUtils.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves one ad format per instance; each load and show method acts only when adType matches its
 * format. "loading" blocks a second load, and "loadTimedOut" is false while a load is pending and
 * becomes true when the timeout gives up, so late SDK results are dropped. A result also counts
 * only while its own load, numbered by loadId, is the pending one.
 */
public class AdMobAd extends BaseAd {
  /**
   * Each holder field keeps the loaded ad that has not been shown yet; the show methods set it
   * back to null, so the matching is...Loaded check turns false until the next load succeeds.
   */
  private BannerAdHolder bannerAd;
  private InterstitialAdHolder interstitialAd;
  private NativeAdHolder nativeAd;
  /**
   * Banner views that already got a holder. A later onAdLoaded for one of these is treated as an
   * SDK auto-refresh rather than a new load, and such views are never destroyed by the
   * stale-result path.
   */
  private final CopyOnWriteArrayList<AdView> loadedBanners = new CopyOnWriteArrayList<>();
  /**
   * Maps a key from describeContext(context, scene) to every banner or native holder shown in that
   * scene, so destroyScene can release them together.
   */
  private final HashMap<String, List<ExpiringValue>> cachedAds = new HashMap<>(2);
  /**
   * Callback of the pending load; the timeout tasks report failure to it and then clear it.
   */
  private AdManager.LoadCallback listener;
  private boolean loading = false;
  /**
   * Incremented at the start of each load and captured as id by that load's callbacks; a callback
   * whose id no longer equals loadId belongs to a superseded load.
   */
  private int loadId;
  /**
   * Placement of the most recent showInterstitial call, read by the full-screen callbacks when
   * they fire, so their logs show the latest scene.
   */
  private String scene;

  // Timeout tasks give up a load that has not finished in time and report it as failed
  private Runnable insertTimeoutTask = new Runnable() {
    @Override
    public void run() {
      loadTimedOut = true;
      loading = false;
      interstitialAd = null;
      // Also drops any further pending post of this same runnable, so one timeout reports failure
      // once.
      UiHandler.removeCallbacks(this);
      AdManager.invokeFailure(listener);
      listener = null;
      Logger.e("AdMgr", buildKey("admob_insert_load_failed"), "Error code: 999 internet timeout! " + adUnitId);
    }
  };

  /**
   * Same timeout handling for a banner load; bannerAd is dropped without destroying its view, and
   * a late result for that view destroys it through the stale-result branch.
   */
  private Runnable bannerTimeoutTask = new Runnable() {
    @Override
    public void run() {
      loadTimedOut = true;
      loading = false;
      bannerAd = null;
      UiHandler.removeCallbacks(this);
      AdManager.invokeFailure(listener);
      listener = null;
      Logger.e("AdMgr", buildKey("admob_banner_load_failed"), "Error code: 999 internet timeout! " + adUnitId);
    }
  };

  /**
   * Same timeout handling for a native load; a late native result is destroyed by the stale-result
   * branch in loadNativeAd.
   */
  private Runnable nativeTimeoutTask = new Runnable() {
    @Override
    public void run() {
      loadTimedOut = true;
      loading = false;
      nativeAd = null;
      UiHandler.removeCallbacks(this);
      AdManager.invokeFailure(listener);
      listener = null;
      Logger.e("AdMgr", buildKey("admob_native_load_failed"), "Error code: 999 internet timeout! " + adUnitId);
    }
  };

  public AdMobAd(AdConfig.AdFormat format, String adUnitId, String placement) {
    super(format, adUnitId, placement, AdConfig.AdProviderCodes.ADMOB_SOURCE);
  }

  /**
   * Destroys the wrapped banner view through the holder and forgets it; does nothing when no
   * banner is held.
   */
  private void destroyBanner() {
    if (bannerAd != null) {
      bannerAd.clear();
      bannerAd = null;
    }
  }

  private void destroyNative() {
    if (nativeAd != null) {
      nativeAd.clear();
      nativeAd = null;
    }
  }

  @Override
  public boolean canShowInline() {
    return bannerAd != null && bannerAd.isValid();
  }

  @Override
  public boolean isNativeLoaded() {
    return nativeAd != null && nativeAd.isValid();
  }

  @Override
  public boolean isAdLoaded() {
    return interstitialAd != null && interstitialAd.isValid();
  }

  /**
   * The callback is stored before the cache check, so a cached valid ad reports success at once
   * without starting a request.
   */
  @Override
  public void loadNativeAd(Context context, AdManager.LoadCallback callback) {
    if (adType == AdConfig.AdFormat.NATIVE && !loading) {
      listener = callback;
      if (nativeAd != null) {
        if (nativeAd.isValid()) {
          Logger.i("AdMgr", "Admob Native has cached scene:" + placement);
          AdManager.invokeSuccess(callback);
          return;
        }
        // An expired native ad is destroyed before a new request so its native resources are not
        // left behind.
        destroyNative();
        Logger.i("AdMgr", "destroy last timeout admob native ad before start load");
      }
      loading = true;
      loadTimedOut = false;
      // Example: loads numbered 3 and then 4; a late result from load 3 sees loadId 4 and is
      // dropped.
      final int id = ++loadId;
      Logger.i("AdMgr", "start load admob Native" + placement);
      // The timeout is posted before the request starts, while loadTimedOut was already reset
      // above.
      UiHandler.postDelayed(nativeTimeoutTask, TimeUnit.SECONDS.toMillis(90));
      loadNative(context, true, true, new NativeAdListener() {
        @Override
        public void onNativeAdLoaded(NativeAd ad) {
          // The SDK result is re-posted through UiHandler, the same handler that runs the timeout
          // task, so the result and the timeout are handled one after the other and do not
          // overlap.
          UiHandler.post(() -> {
            // The timeout already reported failure, or a newer load is pending, so this result is
            // ignored and its ad destroyed.
            if (!loading || id != loadId) {
              ad.destroy();
              return;
            }
            loading = false;
            if (loadTimedOut) return;
            UiHandler.removeCallbacks(nativeTimeoutTask);
            Logger.i("AdMgr", "admob native load done", placement,adUnitId);
            nativeAd = new NativeAdHolder(ad);
            if (ad.getResponseInfo() != null) {
              nativeAd.adapterName = ad.getResponseInfo().getMediationAdapterClassName();
            }
            // Revenue is reported with the mediation adapter class name and the ad format; the
            // value arrives in micros, so 1500 micros means 0.0015 currency units.
            ad.setOnPaidEventListener(adValue -> {
              Logger.i("AdMgr", "AdMob native OnPaidEventListener CurrencyCode:" + adValue.getCurrencyCode() + " adValue:" + adValue.getValueMicros());
              reportAdMobRevenue(adValue, ad.getResponseInfo().getMediationAdapterClassName(), adType.toString());
            });
            AdManager.invokeSuccess(callback);
            listener = null;
          });
        }

        @Override
        public void onAdClicked() {
          Logger.i("AdMgr", "admob native clicked");
        }

        @Override
        public void onAdFailed(int errorCode) {
          UiHandler.post(() -> {
            // A failure from a superseded or timed-out load is dropped silently; only the pending
            // load reports failure.
            if (!loading || id != loadId) return;
            loading = false;
            if (loadTimedOut) return;
            UiHandler.removeCallbacks(nativeTimeoutTask);
            destroyNative();
            Logger.i("AdMgr", "admob native load failed ErrorCode=" + errorCode);
            AdManager.invokeFailure(callback);
            listener = null;
          });
        }
      });
    } else {
      Logger.i("AdMgr", "Admob native is loading");
    }
  }

  @Override
  public synchronized void loadInterstitial(Context context, AdManager.LoadCallback callback) {
    if (adType == AdConfig.AdFormat.INSERT && !loading) {
      if (interstitialAd != null && interstitialAd.isValid()) {
        AdManager.invokeSuccess(callback);
        return;
      }
      loading = true;
      listener = callback;
      final int id = ++loadId;
      Logger.i("AdMgr", buildKey("admob_insert_loading"), adUnitId);
      InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
          UiHandler.post(() -> {
            if (!loading || id != loadId) return;
            loading = false;
            if (loadTimedOut) return;
            UiHandler.removeCallbacks(insertTimeoutTask);
            Logger.e("AdMgr", buildKey("admob_insert_failed") + " errMsg=" + loadAdError.toString());
            AdManager.invokeFailure(callback);
            listener = null;
          });
        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
          UiHandler.post(() -> {
            if (!loading || id != loadId) return;
            loading = false;
            if (loadTimedOut) return;
            UiHandler.removeCallbacks(insertTimeoutTask);
            // The outer class is named explicitly because the callback parameter shadows the
            // interstitialAd field.
            AdMobAd.this.interstitialAd = new InterstitialAdHolder(interstitialAd);
            Logger.i("AdMgr", buildKey("admob_insert_done"), adUnitId);
            interstitialAd.setOnPaidEventListener(adValue -> {
              Logger.i("AdMgr", "AdMob Insert OnPaidEventListener CurrencyCode:" + adValue.getCurrencyCode() + " adValue:" + adValue.getValueMicros());
              reportAdMobRevenue(adValue, interstitialAd.getResponseInfo().getMediationAdapterClassName(), adType.toString());
            });
            AdManager.invokeSuccess(callback);
            listener = null;
          });

        }
      });
      // "loadTimedOut" is cleared after the request is issued. Each result callback checks it, so a
      // result that arrives after the timeout is ignored.
      UiHandler.postDelayed(insertTimeoutTask, TimeUnit.SECONDS.toMillis(90));
      loadTimedOut = false;
    }
  }

  @Override
  public boolean showInterstitial(Context context, String placement) {
    if (adType == AdConfig.AdFormat.INSERT) {

      if (!(context instanceof Activity)) {
        Logger.i("AdMgr", "admob showInsertAd is must be called by activity");
        return false;
      }
      scene = placement;
      // recordShow is called only when an ad was actually shown.
      if (showInsert((Activity) context, placement)) {
        recordShow(placement);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false without side effects when no valid interstitial is loaded.
   */
  public boolean showInsert(Activity activity, String placement) {
    boolean result = false;
    if (isAdLoaded()) {
      // The content callback only logs; it reads the scene field when it fires rather than when it
      // is registered.
      interstitialAd.getValue().setFullScreenContentCallback(new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
          Logger.i("AdMgr", "admob insert onAdClicked " + scene);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
          Logger.i("AdMgr", "admob callback->onAdDismissedFullScreenContent " + scene);
        }

        @Override
        public void onAdShowedFullScreenContent() {
          Logger.i("AdMgr", "admob callback->onAdShowedFullScreenContent " + scene);
        }
      });
      interstitialAd.getValue().show(activity);
      // The field is cleared right after show, so isAdLoaded() is false until loadInterstitial
      // loads a new ad.
      interstitialAd = null;
      // A statistics event named from the placement is sent together with the ad unit id.
      FirebaseStatistics.getInstance().sendEventWithValue(buildKey("admob_show", placement), "adId", adUnitId);
      Logger.i("AdMgr", "admob_show__" + placement);
      result = true;
    }
    return result;
  }

  /**
   * Nothing is requested when both flags are false; loadNativeAd always passes true for both.
   */
  public void loadNative(Context context, boolean isPreload, boolean loadMediation, NativeAdListener adListener) {
    if (!isPreload && !loadMediation) {
      return;
    }
    // The application context is used so the loader does not keep a reference to an Activity.
    AdLoader.Builder builder = new AdLoader.Builder(context.getApplicationContext(), adUnitId);
    // Each native ad the SDK delivers goes straight to the listener, which decides whether to keep
    // or destroy it.
    builder.forNativeAd(adListener::onNativeAdLoaded);

    // Video assets in native ads start muted.
    VideoOptions videoOptions = new VideoOptions.Builder()
        .setStartMuted(true)
        .build();

    NativeAdOptions adOptions = new NativeAdOptions.Builder()
        .setVideoOptions(videoOptions)
        .build();

    builder.withNativeAdOptions(adOptions);

    builder.withAdListener(new AdListener() {
      @Override
      public void onAdClicked() {
        adListener.onAdClicked();
      }

      @Override
      public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        String msg = loadAdError.getMessage();
        int errCode = loadAdError.getCode();
        Logger.e("AdMgr", "load native fail:" + msg + " errCode:" + errCode);
        // Only the numeric SDK error code reaches the listener; the message is logged here.
        adListener.onAdFailed(errCode);
      }

    }).build().loadAd(new AdRequest.Builder().build());
  }

  /**
   * Wraps showNative and reports the outcome to the optional callback; a null callback is skipped.
   */
  @Override
  public boolean showNativeAd(Context context, ViewGroup container, String placement, AdManager.ShowCallback callback) {
    if (showNative(context, container, placement)) {
      if (callback != null) callback.onSuccess();
      return true;
    }
    if (callback != null) callback.onFailed();
    return false;
  }

  public boolean showNative(Context context, ViewGroup container, String placement) {
    if (!isNativeLoaded()) return false;
    boolean hasNativeAdView = false;
    NativeAdView adView = null;
    // A NativeAdView already in the container is reused and every other child is hidden. Example:
    // children [TextView, NativeAdView] end as TextView GONE and NativeAdView VISIBLE, and no view
    // is inflated. With several NativeAdView children, the last one is filled and all stay
    // visible.
    for (int i = 0; i < container.getChildCount(); i++) {
      View child = container.getChildAt(i);
      if (child instanceof NativeAdView) {
        hasNativeAdView = true;
        adView = ((NativeAdView) child);
        child.setVisibility(View.VISIBLE);
      } else {
        child.setVisibility(View.GONE);
      }
    }
    if (!hasNativeAdView) {
      adView = inflateNativeAdView(context);
      container.addView(adView);
    }
    // The shown holder moves into cachedAds under the key for this context and the placement
    // argument, and the field is cleared, so a fresh load is needed before the next show.
    nativeAd.shown = true;
    populateNativeAd(adView, nativeAd.getValue(), context);

    FirebaseStatistics.getInstance().sendEventWithValue(buildKey("admob_show"), "adId", adUnitId);
    Logger.i("AdMgr", buildKey("admob_native_show", placement), adUnitId);

    String sceneKey = describeContext(context, placement);
    List<ExpiringValue> adList = cachedAds.get(sceneKey);
    if (adList == null) {
      adList = new LinkedList<>();
      cachedAds.put(sceneKey, adList);
    }
    adList.add(nativeAd);
    nativeAd = null;
    return true;
  }

  /**
   * Binds the ad assets to the views of the admob_native_ad layout. The casts require the headline
   * and body to be TextViews, the call-to-action a Button and the icon an ImageView.
   */
  private void populateNativeAd(NativeAdView adView, NativeAd nativeAd, Context context) {
    MediaContent mediaContent = nativeAd.getMediaContent();
    if (mediaContent != null) {
      VideoController vc = mediaContent.getVideoController();
      if (vc != null) {
        // The video end callback only passes the event on to the default implementation.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
          @Override
          public void onVideoEnd() {
            super.onVideoEnd();
          }
        });
      }
    }

    // Asset views must be registered with the NativeAdView before the assets are set, so the SDK
    // can track them.
    adView.setIconView(adView.findViewById(R.id.ad_app_icon));
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
    adView.setBodyView(adView.findViewById(R.id.ad_body));
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

    // Each missing asset hides its view, and a present one makes it visible again, so a reused
    // view does not keep the previous ad's state.
    if (nativeAd.getHeadline() == null) {
      adView.getHeadlineView().setVisibility(View.GONE);
    } else {
      ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
      adView.getHeadlineView().setVisibility(View.VISIBLE);
    }
    if (nativeAd.getBody() == null) {
      adView.getBodyView().setVisibility(View.GONE);
    } else {
      ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
      adView.getBodyView().setVisibility(View.VISIBLE);
    }
    if (nativeAd.getCallToAction() == null) {
      adView.getCallToActionView().setVisibility(View.GONE);
    } else {
      ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
      adView.getCallToActionView().setVisibility(View.VISIBLE);
    }
    if (nativeAd.getIcon() == null) {
      adView.getIconView().setVisibility(View.GONE);
    } else {
      ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    }
    // setNativeAd comes last, after every asset view is filled and registered.
    adView.setNativeAd(nativeAd);
  }

  private NativeAdView inflateNativeAdView(Context context) {
    // The layout is inflated without a parent, so addView in showNative gives it the container's
    // default layout params.
    return (NativeAdView) LayoutInflater.from(context).inflate(R.layout.admob_native_ad, null);
  }

  /**
   * A banner is placed only once; the container must be a ViewGroup, and its existing children are
   * removed first.
   */
  @Override
  public boolean showInlineAd(Context context, View container, AdManager.ShowCallback callback) {
    boolean result = false;
    if (canShowInline() && !bannerAd.shown) {
      bannerAd.shown = true;
      ViewGroup parent = (ViewGroup) container;
      parent.removeAllViews();
      // addView throws when the child already has a parent, and this helper call comes just before
      // it for that case.
      EditTextHelper.detachFromParent(bannerAd.getValue());
      parent.addView(bannerAd.getValue());
      // The statistics event is sent only when a callback was given.
      if (callback != null) {
        callback.onSuccess();
        FirebaseStatistics.getInstance().sendEventWithValue(buildKey("admob_show"), "adId", adUnitId);
      }
      Logger.i("AdMgr", "admob banner show AdId=" + adUnitId);
      // The scene key uses the instance's placement field, while showNative uses the placement
      // argument.
      String sceneKey = describeContext(context, placement);
      List<ExpiringValue> adList = cachedAds.get(sceneKey);
      if (adList == null) {
        adList = new LinkedList<>();
      }
      adList.add(bannerAd);
      cachedAds.put(sceneKey, adList);
      bannerAd = null;
      result = true;
    }
    return result;
  }

  @Override
  public void loadBannerAd(Context context, AdManager.LoadCallback callback) {
    if (adType == AdConfig.AdFormat.BANNER && !loading) {
      if (bannerAd != null && !bannerAd.shown) {
        if (bannerAd.isValid()) {
          AdManager.invokeSuccess(callback);
          return;
        }
        // An expired banner that was never shown is removed from loadedBanners and destroyed
        // before the new request.
        loadedBanners.remove(bannerAd.value);
        bannerAd.clear();
        Logger.i("AdMgr", "destroy last timeout admob banner ad before start load");
      }
      loading = true;
      loadTimedOut = false;
      listener = callback;
      final int id = ++loadId;
      // A new view is built for every load, on the application context, at the standard banner
      // size.
      AdView adView = new AdView(context.getApplicationContext());
      adView.setAdSize(AdSize.BANNER);
      adView.setAdUnitId(adUnitId);
      Logger.i("AdMgr", "admob banner loading posId=" + adUnitId + placement);
      adView.setAdListener(new AdListener() {
        @Override
        public void onAdClicked() {
          Logger.i("AdMgr", "admob banner click AdId=" + adUnitId + placement);
        }

        @Override
        public void onAdLoaded() {
          UiHandler.post(() -> {
            // Only the pending load's result counts. An auto-refresh of a banner loaded before
            // changes nothing; a view whose load was given up is destroyed.
            if (!loading || id != loadId) {
              if (!loadedBanners.contains(adView)) adView.destroy();
              return;
            }
            loading = false;
            if (loadTimedOut) return;
            UiHandler.removeCallbacks(bannerTimeoutTask);
            Logger.i("AdMgr", "admob banner done posId=" + adUnitId + placement);
            // A refresh of a banner already handed out returned above; only a first load creates a
            // new holder.
            Logger.i("AdMgr", adView + (loadedBanners.contains(adView) ? "   自动刷新加载成功" : "  首次加载成功"));
            if (!loadedBanners.contains(adView)) {
              bannerAd = new BannerAdHolder(adView);
              loadedBanners.add(adView);
            }
            // The paid-event listener is set again on each accepted load of this view.
            adView.setOnPaidEventListener(adValue -> {
              Logger.i("AdMgr", "admob banner OnPaidEventListener CurrencyCode:" + adValue.getCurrencyCode() + " adValue:" + adValue.getValueMicros());
              reportAdMobRevenue(adValue, adView.getResponseInfo().getMediationAdapterClassName(), adType.toString());
            });
            AdManager.invokeSuccess(callback);
            listener = null;
          });
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
          UiHandler.post(() -> {
            // The stale-result rule also applies to failures, so a given-up view that failed late
            // is destroyed here.
            if (!loading || id != loadId) {
              if (!loadedBanners.contains(adView)) adView.destroy();
              return;
            }
            loading = false;
            if (loadTimedOut) return;
            UiHandler.removeCallbacks(bannerTimeoutTask);
            // Drops any holder still in bannerAd before reporting failure, so canShowInline stays
            // false.
            destroyBanner();
            Logger.i("AdMgr", "admob banner load failed  +  errorCode：" + loadAdError.getCode());
            AdManager.invokeFailure(callback);
            listener = null;
          });
        }

        @Override
        public void onAdOpened() {
          Logger.i("AdMgr", "admob banner click AdId=" + adUnitId + placement);
        }
      });
      adView.loadAd(new AdRequest.Builder().build());
      // The banner timeout is posted after the request starts, as in the interstitial path.
      UiHandler.postDelayed(bannerTimeoutTask, TimeUnit.SECONDS.toMillis(90));
    }
  }

  @Override
  public void releaseSceneAds(Context context, String scene) {
    if (adType == AdConfig.AdFormat.BANNER || adType == AdConfig.AdFormat.NATIVE) {
      destroyScene(context, scene);
    }
  }

  /**
   * Releases every holder shown under the scene key and removes the key, even when it was never
   * present.
   */
  public void destroyScene(Context context, String scene) {
    String scenekey = describeContext(context, scene);
    List<ExpiringValue> adList = cachedAds.get(scenekey);
    if (adList != null) {
      for (ExpiringValue ad : adList) {
        if (ad != null) {
          if (ad instanceof BannerAdHolder) {
            // Banner views are removed from loadedBanners before being destroyed, so the list
            // keeps only views still in use.
            loadedBanners.remove(ad.value);
          }
          Logger.i("AdMgr", "destroy ad scene:" + scene);
          ad.clear();
        }
      }
    }
    cachedAds.remove(scenekey);
  }

  /**
   * clear leaves the wrapped interstitial as it is.
   */
  private static class InterstitialAdHolder extends ExpiringValue<InterstitialAd> {
    public InterstitialAdHolder(InterstitialAd value) {
      super(value);
    }

    @Override
    public void clear() {

    }
  }

  private static class NativeAdHolder extends ExpiringValue<NativeAd> {
    /**
     * Filled from the response info when the ad loads; it stays empty when the SDK gives no
     * response info.
     */
    String adapterName = "";

    public NativeAdHolder(NativeAd value) {
      super(value);
    }

    /**
     * Destroys the native ad and clears the reference, so a second clear does nothing.
     */
    @Override
    public void clear() {
      if (value != null) {
        value.destroy();
        value = null;
      }
    }
  }

  private static class BannerAdHolder extends ExpiringValue<AdView> {
    public BannerAdHolder(AdView value) {
      super(value);
    }

    /**
     * Destroys the banner view and clears the reference; repeated calls do nothing.
     */
    @Override
    public void clear() {
      if (value != null) {
        value.destroy();
        value = null;
      }
    }
  }
}
