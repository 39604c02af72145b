/*
 * Routes ad requests for named scenes to per-source providers kept in one process-wide instance.
 * initAdSdk must run first. It starts the AppLovin and AdMob SDKs, whose init callbacks set the
 * static ready flags and, once both are set, call the ready listener, and it fills the adapter
 * map. Load methods walk a scene's priority list from AdConfigStore one entry at a time, moving on
 * from the provider's failure callback and ending in the caller's LoadCallback. Show methods walk
 * the same list synchronously and return true at the first provider with an ad ready. Successful
 * native and banner loads are passed on to the registered AdLoadedListeners on the UI handler.
 */
package com.zenberia.multispace.ads;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.config.AdConfigItem;
import com.zenberia.multispace.ads.config.AdConfigStore;
import com.zenberia.multispace.ads.listener.AdsReadyListener;
import com.zenberia.multispace.ads.listener.AdLoadedListener;
import com.zenberia.multispace.ads.proxy.AbstractAdManager;
import com.zenberia.multispace.ads.proxy.AdProviderBase;
import com.zenberia.multispace.ads.proxy.MaxAdProvider;
import com.zenberia.multispace.ads.proxy.AdMobAdProvider;
import com.zenberia.multispace.ads.proxy.AdMobOpenAdProvider;
import com.zenberia.multispace.ads.proxy.ProxyAdProvider;
import com.zenberia.multispace.ads.proxy.ProxyConfig;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.pay.PayManager;
import com.zenberia.multispace.util.GsonUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.LogUtils;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.permission.StorageAccess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton that wires ad providers to placements. It routes ad requests to providers
 * keyed by source and walks each scene's priority list in order. Load chains finish through
 * callbacks; show chains decide at once and return whether something was shown.
 */
public class AdManager {
    public static final String TAG = "AdMgr";
    /**
     * Static flags set only by the SDK init callbacks below and read by isReady and isAdsReady;
     * being static, they are shared by every instance and caller.
     */
    public static AtomicBoolean appLovinReady = new AtomicBoolean(false);
    public static AtomicBoolean adMobReady = new AtomicBoolean(false);
    /**
     * Set while init has started both SDKs and not both have reported ready; init returns early
     * while it is true, so a second call does not start the SDKs again.
     */
    protected boolean pendingInit;
    /**
     * Providers keyed by source code, filled by initAdSdk; until then every entry is skipped, so
     * load chains end in failure and show chains return false.
     */
    protected Map<String, AdProviderBase> adapters = new HashMap<>();
    /**
     * Copy-on-write, so notifyListeners can iterate while another thread adds or removes
     * listeners.
     */
    protected final List<AdLoadedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * setListener ignores null, so clearListener is the way to drop this listener.
     */
    public AdsReadyListener listener = null;

    public void clearListener() {
        listener = null;
    }

    protected void initAppLovin(Context context) {
        LogUtils.Logger.debug(TAG, "----------Applovin SDK init----------");
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.initializeSdk(context, configuration -> {
            LogUtils.Logger.debug(TAG, "----------Applovin SDK initialized----------");
            // The flag is set before notifyReady so that its isAdsReady check already counts this
            // SDK as ready.
            appLovinReady.set(true);
            notifyReady();
        });
    }


    /**
     * Both AdMob sources share adMobReady; any other source, including the proxy source, reports
     * false.
     */
    public boolean isReady(String source) {
        if (TextUtils.equals(source, AdConfig.AdProviderCodes.ADMOB_SOURCE) || TextUtils.equals(source, AdConfig.AdProviderCodes.ADMOB_OPEN_SOURCE)) {
            return adMobReady.get();
        } else if (TextUtils.equals(source, AdConfig.AdProviderCodes.MAX_SOURCE)) {
            return appLovinReady.get();
        }
        return false;
    }

    public void loadNativeAd(Context context, String sceneId) {
        if (AdThrottle.isAdAllowed(sceneId)) {
            // Failures are dropped here; only a successful load reaches notifyListeners.
            loadNativeChain(context, getPriorityList(sceneId), sceneId, 0, new AdManager.LoadCallback() {
                @Override
                public void onSuccess() {
                    notifyListeners(sceneId);
                }

                @Override
                public void onFailed() {

                }
            });
        }
    }

    protected void initAdMob(Context context) {
        LogUtils.Logger.debug(TAG, "--------ADMOB SDK init-------");
        MobileAds.initialize(context, initializationStatus -> {
            // Readiness is set before the adapter statuses are read, so it does not depend on what
            // any adapter reports.
            adMobReady.set(true);
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            // 根据需要处理每个 Adapter 的状态
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                LogUtils.Logger.debug(TAG, String.format(
                        "Adapter name: %s, Description: %s, Latency: %d",
                        adapterClass, status.getDescription(), status.getLatency()));
            }
            LogUtils.Logger.debug(TAG, "--------ADMOB SDK initialized--------");
            notifyReady();
        });
    }


    /**
     * Tries the entry at index and, from the provider's failure callback, recurses with index + 1,
     * ending in callback success from the first provider that loads or failure once the list runs
     * out. An entry whose source has no adapter is skipped, but a null entry ends the whole chain
     * with failure. Example: for [max, admob] where max fails, index 0 fails, index 1 loads, and
     * callback.onSuccess runs.
     */
    public void loadNativeChain(Context context, List<AdConfigItem.PriorityItem> remainList, String sceneId,
                                int index, AdManager.LoadCallback callback) {
        if (remainList == null || index >= remainList.size()) {
            LogUtils.Logger.debug(TAG, sceneId + " Advertising priorities are not configured, or all priorities have been polled");
            invokeFailure(callback);
            return;
        }

        AdConfigItem.PriorityItem item = remainList.get(index);
        if (item == null) {
            LogUtils.Logger.error(TAG, "recuLoadNative get sourceAdId is null");
            invokeFailure(callback);
            return;
        }

        //如果当前平台不存在，就循环下一个平台
        AdProviderBase currentAdapter = adapters.get(item.source);
        if (currentAdapter == null) {
            loadNativeChain(context, remainList, sceneId, index + 1, callback);
            return;
        }
        currentAdapter.loadNative(context, sceneId, item.adId, new AdManager.LoadCallback() {
            @Override
            public void onSuccess() {
                invokeSuccess(callback);
            }

            @Override
            public void onFailed() {
                loadNativeChain(context, remainList, sceneId, index + 1, callback);
            }
        });
    }

    /**
     * Called from both SDK init callbacks. Only the call that finds both SDKs ready clears
     * pendingInit and fires the ready listener, so whichever SDK finishes second triggers it.
     */
    public void notifyReady() {
        if (isAdsReady()) {
            pendingInit = false;
            // Reading the field once into a local means a clearListener between the null check and
            // the call cannot turn the call into a null dereference.
            AdsReadyListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onAdsReady();
            }
        }
    }


    /**
     * Shows an interstitial with no show callback and returns whether one was handed to a
     * provider.
     */
    public boolean showAd(Context context, String sceneId) {
        return showAdWithCallback(context, sceneId, null);
    }

    /**
     * Loads an interstitial with no load callback; nothing happens when AdThrottle.canShowAd
     * refuses the scene.
     */
    public void preload(Context context, String sceneId) {
        loadAdWithCallback(context, sceneId, null);
    }


    /**
     * Same walk as loadNativeChain, but calls loadInterstitial on each provider.
     */
    public void loadInsertChain(Context context, List<AdConfigItem.PriorityItem> remainList, String sceneId,
                                int index, AdManager.LoadCallback callback) {

        //防止数组越界
        if (remainList == null || index >= remainList.size()) {
            LogUtils.Logger.debug(TAG, sceneId + " Advertising priorities are not configured, or all priorities have been polled");
            invokeFailure(callback);
            return;
        }
        AdConfigItem.PriorityItem item = remainList.get(index);
        if (item == null) {
            LogUtils.Logger.error(TAG, "recuLoadInsert get sourceAdId is null");
            invokeFailure(callback);
            return;
        }

        //如果当前平台不存在，就循环下一个平台
        AdProviderBase currentAdapter = adapters.get(item.source);
        if (currentAdapter == null) {
            loadInsertChain(context, remainList, sceneId, index + 1, callback);
            return;
        }

        currentAdapter.loadInterstitial(context, sceneId, item.adId, new AdManager.LoadCallback() {
            @Override
            public void onSuccess() {
                invokeSuccess(callback);
            }

            @Override
            public void onFailed() {
                //如果当前平台加载是失败的，就加载下一个平台的广告
                loadInsertChain(context, remainList, sceneId, index + 1, callback);
            }
        });

    }

    /**
     * @param sceneId 广告子场景ID
     * @return list
     */
    public List<AdConfigItem.PriorityItem> getPriorityList(String sceneId) {
        // 使用 List<PriorityItem> 确保数据类型正确
        List<AdConfigItem.PriorityItem> priorityList = new ArrayList<>();
        // The result is always a new list, empty when the scene has no config or no priority list,
        // and the chains treat an empty list as already exhausted.
        AdConfigItem item = AdConfigStore.loadConfig(sceneId);
        if (item != null && item.priorityList != null) {
            priorityList.addAll(item.priorityList);
            LogUtils.Logger.debug(TAG + " getPriorityList()", GsonUtils.toJson(priorityList));
        }
        return priorityList;
    }


    public boolean isAdsReady() {
        return adMobReady.get() && appLovinReady.get();
    }

    public void setListener(AdsReadyListener listener) {
        if (listener == null) return;
        this.listener = listener;
    }


    /**
     * Check whether an ad is available for display for the given scene.
     */
    public boolean hasAvailableAd(String sceneId) {
        AdConfigItem item = AdConfigStore.loadConfig(sceneId);
        if (!AdThrottle.isAdAllowed(sceneId)) return false;
        // Only interstitial readiness is probed, through isInterstitialEnabled.
        return hasAvailableChain(AppContext.getContext(), item.priorityList, sceneId, 0);
    }


    public void removeListener(AdLoadedListener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }


    /**
     * Synchronous probe that neither loads nor shows. It returns true at the first entry whose
     * provider reports an interstitial ready and skips entries with no adapter or no ready ad. A
     * null entry ends the probe with false.
     */
    public boolean hasAvailableChain(Context context, List<AdConfigItem.PriorityItem> chain,
                                     String sceneId, int index) {
        if (chain == null || index >= chain.size()) return false;
        AdConfigItem.PriorityItem item = chain.get(index);
        if (item == null) return false;
        AdProviderBase adapter = adapters.get(item.source);
        if (adapter == null) {
            return hasAvailableChain(context, chain, sceneId, index + 1);
        }
        if (!adapter.isInterstitialEnabled(sceneId, item.adId)) {
            LogUtils.Logger.debug(TAG, sceneId + " " + adapter.getClass().getName() + " unavailable, try next");
            return hasAvailableChain(context, chain, sceneId, index + 1);
        }
        return true;
    }

    public void notifyListeners(String sceneId) {
        if (listeners.isEmpty()) return;
        for (final AdLoadedListener listener : listeners) {
            // Each listener gets its own post, so onAdLoaded runs on the UI handler whatever
            // thread the provider's load callback came from.
            UiHandler.post(() -> listener.onAdLoaded(sceneId));
        }

    }

    /**
     * Null-safe, so chains can start with a null callback, as preload does.
     */
    public static void invokeSuccess(AdManager.LoadCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    public static void invokeFailure(AdManager.LoadCallback callback) {
        if (callback != null) callback.onFailed();
    }

    public void loadAdWithCallback(Context context, String sceneId, AdManager.LoadCallback callback) {
        // When the throttle refuses, this returns without invoking the callback.
        if (!AdThrottle.canShowAd(sceneId)) return;
        loadInsertChain(context, getPriorityList(sceneId), sceneId, 0, callback);
    }

    public void loadMainBanner(Context context, String sceneId) {
        if (AdThrottle.isAdAllowed(sceneId)) {
            AdConfigItem item = AdConfigStore.loadConfig(AdConfig.AdScenes.MAIN_NATIVE_SCENE);
            // The banner load is skipped whenever the main native scene's config has showEnabled
            // set.
            if (item.showEnabled) {
                LogUtils.Logger.debug(TAG, "main native cloud is turn on，not load main banner");
                return;
            }
            loadBannerChain(context, getPriorityList(sceneId), sceneId, 0, new AdManager.LoadCallback() {
                @Override
                public void onSuccess() {
                    notifyListeners(sceneId);
                }

                @Override
                public void onFailed() {

                }
            });
        }
    }

    public boolean showAdWithCallback(Context context, String sceneId, AdManager.ShowCallback callback) {
        // Each path has its own gate: interstitial show uses passesAdChecks, interstitial load
        // uses canShowAd, and banner and native use isAdAllowed.
        if (!AdThrottle.passesAdChecks(sceneId)) return false;
        return showInsertChain(context, getPriorityList(sceneId), sceneId, 0, callback);
    }

    public boolean showBannerView(Context context, String sceneId, View bannerView, AdManager.ShowCallback callback) {
        if (!AdThrottle.isAdAllowed(sceneId)) return false;
        return showBannerChain(context, getPriorityList(sceneId), sceneId, 0, bannerView, callback);
    }

    public boolean showNativeView(Context context, String sceneId, ViewGroup parent, AdManager.ShowCallback callback) {
        if (!AdThrottle.isAdAllowed(sceneId)) return false;
        return showNativeChain(context, getPriorityList(sceneId), sceneId, 0, parent, callback);
    }

    public void loadBannerChain(Context context, List<AdConfigItem.PriorityItem> remainList, String sceneId,
                                int index, AdManager.LoadCallback callback) {
        if (remainList == null || index >= remainList.size()) {
            LogUtils.Logger.debug(TAG, sceneId + " Advertising priorities are not configured, or all priorities have been polled");
            invokeFailure(callback);
            return;
        }
        AdConfigItem.PriorityItem item = remainList.get(index);
        if (item == null) {
            LogUtils.Logger.error(TAG, "recuLoadBanner get sourceAdId is null");
            invokeFailure(callback);
            return;
        }
        AdProviderBase currentAdapter = adapters.get(item.source);
        if (currentAdapter == null) {
            loadBannerChain(context, remainList, sceneId, index + 1, callback);
            return;
        }
        currentAdapter.loadBanner(context, sceneId, item.adId, new AdManager.LoadCallback() {
            @Override
            public void onSuccess() {
                invokeSuccess(callback);
            }

            @Override
            public void onFailed() {
                loadBannerChain(context, remainList, sceneId, index + 1, callback);
            }
        });
    }

    /**
     * Synchronous: the first entry whose provider reports an interstitial ready gets
     * showInterstitial, and true is returned at once. True means the show was handed to a
     * provider, not that it has appeared. A null entry stops the walk with false.
     */
    public boolean showInsertChain(Context context, List<AdConfigItem.PriorityItem> remainList, String sceneId,
                                   int index, AdManager.ShowCallback callback) {
        if (remainList == null || index >= remainList.size()) return false;

        AdConfigItem.PriorityItem item = remainList.get(index);
        if (item == null) {
            LogUtils.Logger.error(TAG, "recuShowInsert get sourceAdId is null");
            return false;
        }
        AdProviderBase currentAdapter = adapters.get(item.source);

        if (currentAdapter == null) {
            return showInsertChain(context, remainList, sceneId, index + 1, callback);
        }

        // 请检查当前广告是否可用
        if (currentAdapter.isInterstitialEnabled(sceneId, item.adId)) {
            currentAdapter.showInterstitial(context, sceneId, item.adId);

            // getRealAdItem only decides which log line is written; the result stays true either
            // way.
            if (currentAdapter.getRealAdItem(AdConfig.AdFormat.INSERT, sceneId, item.adId) != null) {
                LogUtils.Logger.debug(TAG, "add shownAdList source = " + item.source, sceneId);
            } else {
                LogUtils.Logger.error(TAG, "item is null", sceneId);
            }
            return true;
        } else {
            return showInsertChain(context, remainList, sceneId, index + 1, callback);
        }
    }


    /**
     * Same walk as showInsertChain for banners; bannerView and the callback go to the chosen
     * provider's showBanner, and true is returned as soon as it is handed off.
     */
    public boolean showBannerChain(Context context, List<AdConfigItem.PriorityItem> remainList, String sceneId,
                                   int index, View bannerView, AdManager.ShowCallback callback) {
        if (remainList == null || index >= remainList.size()) return false;

        AdConfigItem.PriorityItem item = remainList.get(index);
        if (item == null) {
            LogUtils.Logger.error(TAG, "recuShowBanner get sourceAdId is null");
            return false;
        }
        AdProviderBase currentAdapter = adapters.get(item.source);
        if (currentAdapter == null) {
            return showBannerChain(context, remainList, sceneId, index + 1, bannerView, callback);
        }
        if (!currentAdapter.isBannerEnabled(sceneId, item.adId)) {
            return showBannerChain(context, remainList, sceneId, index + 1, bannerView, callback);
        }

        currentAdapter.showBanner(context, sceneId, item.adId, bannerView, callback);
        if (currentAdapter.getRealAdItem(AdConfig.AdFormat.BANNER, sceneId, item.adId) != null) {
            LogUtils.Logger.debug(TAG, "add shownAdList source = " + item.source, sceneId);
        } else {
            LogUtils.Logger.debug(TAG, "add native ad to list item == null");
        }
        return true;
    }


    /**
     * Same walk for native ads; ++index here equals index + 1, since index is not read again
     * afterwards.
     */
    public boolean showNativeChain(Context context, List<AdConfigItem.PriorityItem> remainList, String sceneId,
                                   int index, ViewGroup bannerLayout, AdManager.ShowCallback callback) {
        if (remainList == null || index >= remainList.size()) return false;

        AdConfigItem.PriorityItem item = remainList.get(index);
        if (item == null) {
            LogUtils.Logger.error(TAG, "recuShowNative get sourceAdId is null");
            return false;
        }
        AdProviderBase currentAdapter = adapters.get(item.source);
        if (currentAdapter == null) {
            return showNativeChain(context, remainList, sceneId, ++index, bannerLayout, callback);
        }
        if (!currentAdapter.isNativeEnabled(sceneId, item.adId)) {
            //没有广告就继续递归那些没有加载的广告.
            return showNativeChain(context, remainList, sceneId, ++index, bannerLayout, callback);
        }
        currentAdapter.showNative(context, sceneId, item.adId, bannerLayout, callback);
        return true;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified at most once per
     * load.
     */
    public void addListener(AdLoadedListener listener) {
        if (listener == null) return;
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    public static final String LOG_TAG = "AdMgr";

    /**
     * volatile so the instance built in getInstance is fully visible to threads that read it
     * without taking the lock.
     */
    private static volatile AdManager sInstance;
    public static boolean isMainResumed;

    /**
     * Weak reference, so holding it does not keep the activity alive; releasePlacement clears it.
     */
    public WeakReference<Activity> currentActivity;
    private String launchedPackage;
    /**
     * 0 until setLaunchedApp stores a launch kind such as LAUNCH_VIA_LOADING or
     * LAUNCH_VIA_SHORTCUT.
     */
    private int launchKind = 0;

    public static final int LAUNCH_VIA_LOADING = 1;
    public static final int LAUNCH_VIA_SHORTCUT = 2;

    private AdManager() {
        super();
    }

    private void registerVappStateReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenberia.multispace.androidx.app.RESUME_ACTIVITY");
        intentFilter.addAction("com.zenberia.multispace.androidx.app.FINISH_ACTIVITY");
        intentFilter.addAction("com.zenberia.multispace.androidx.app.ACTION_WHATSAPP_BLOCK_ACTIVITY");
        // A new receiver is registered on each call, and initAdSdk makes this call every time it
        // runs.
        context.registerReceiver(new VappStateReceiver(), intentFilter);
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from building two instances.
     */
    public static AdManager getInstance() {
        if (sInstance == null) {
            synchronized (AdManager.class) {
                if (sInstance == null) {
                    sInstance = new AdManager();
                }
            }
        }

        return sInstance;
    }

    public void preloadAllAds(Context context) {
        preload(context, AdConfig.AdScenes.MAIN_INSERT_SCENE);
        preload(context, AdConfig.AdScenes.VAPP_SPLASH_INSERT_SCENE);
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * ProxyConfig.loadSavedConfig runs first because the proxy check below reads
     * ProxyConfig.useProxy. init only starts the SDKs, whose callbacks touch just the ready flags,
     * so filling the adapters after it still leaves them in place before any chain needs them.
     */
    public void initAdSdk(Context context) {
        ProxyConfig.loadSavedConfig();
        registerVappStateReceiver(context);
        init(context);
        adapters.put(AdConfig.AdProviderCodes.MAX_SOURCE, new MaxAdProvider());
        adapters.put(AdConfig.AdProviderCodes.ADMOB_SOURCE, new AdMobAdProvider());
        adapters.put(AdConfig.AdProviderCodes.ADMOB_OPEN_SOURCE, new AdMobOpenAdProvider());
        // The proxy provider is registered only when there is no custom channel or the proxy is
        // switched on.
        if (FeatureFlags.getCustomChannel() == null || ProxyConfig.useProxy) {
            adapters.put(AdConfig.AdProviderCodes.PROXY_SOURCE, new ProxyAdProvider());
        }
    }

    /**
     * synchronized together with pendingInit means concurrent callers start the SDKs once; once
     * both are ready, further calls return at once.
     */
    public synchronized void init(Context context) {
        if (pendingInit) {
            return;
        }

        if (isAdsReady()) {
            return;
        }

        pendingInit = true;
        initAppLovin(context);
        initAdMob(context);
    }

    /**
     * Checks run in order: a purchase, then the ads-disabled flag, then missing all-files access
     * on API 30 and above. Any of them stops the main insert ad from being shown.
     */
    public void showLaunchAd(Context context) {
        // 存在已购用户，那么无广告
        if (PayManager.getInstance().isPurchased()) {
            LogUtils.log(LOG_TAG, "VIP 不显示广告");
            return;
        }

        if (FeatureFlags.isAdsDisabled()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 30 && !StorageAccess.hasAllFilesAccess()) {
            LogUtils.log(LOG_TAG, "正在授权所有文件访问权限，不显示广告");
            return;
        }

        showAd(context, AdConfig.AdScenes.MAIN_INSERT_SCENE);
    }

    public void setLaunchedApp(String packageName, int launchKind) {
        setLaunchedPackage(packageName);
        this.launchKind = launchKind;
    }

    /**
     * 判断 placement 是否开启
     */
    public boolean isPlacementEnabled(String placement) {
        return AdConfigStore.loadConfig(placement).showEnabled;
    }

    /**
     * Resolves the ads configured for the placement and releases the banner and native ones.
     */
    public void releasePlacement(Context context, String placement,
                              AdConfig.AdFormat adType) {
        for (AdConfigItem.PriorityItem item : getPriorityList(placement)) {
            AbstractAdManager provider = (AbstractAdManager) adapters.get(item.source);
            if (provider == null) {
                continue;
            }

            // The lookup below uses the resolved id, not the raw item.adId from the config.
            String adId = provider.resolveAdId(placement, item.adId);
            if (TextUtils.isEmpty(adId)) {
                LogUtils.logWarn(LOG_TAG, placement + " Ad Id is null or empty, Please check it!");
                continue;
            }

            BaseAd ad = provider.getRealAdItem(adType, placement, adId);

            if (adType == AdConfig.AdFormat.BANNER || adType == AdConfig.AdFormat.NATIVE) {
                ad.releaseSceneAds(context, placement);
            }
        }

        currentActivity = null;
    }

    public int getLaunchKind() {
        return launchKind;
    }

    public AdProviderBase getAdapter(String adSource) {
        return adapters.get(adSource);
    }

    public void preloadResumeAd(Context context) {
        preload(context, AdConfig.AdScenes.RESUME_INSERT_SCENE);
    }

    public void setLaunchedPackage(String packageName) {
        launchedPackage = packageName;
    }

    public String getLaunchedPackage() {
        return launchedPackage;
    }

    /**
     * Passed to the providers' showBanner and showNative.
     */
    public interface ShowCallback {
        void onFailed();

        void onSuccess();
    }

    /**
     * Each load chain ends in one of these; onFailed means every entry was tried or a null entry
     * was met.
     */
    public interface LoadCallback {
        void onFailed();

        void onSuccess();
    }
}
