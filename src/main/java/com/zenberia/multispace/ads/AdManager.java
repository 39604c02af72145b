package com.zenberia.multispace.ads;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.config.AdConfigItem;
import com.zenberia.multispace.ads.config.AdConfigStore;
import com.zenberia.multispace.ads.proxy.AbstractAdManager;
import com.zenberia.multispace.ads.proxy.AdProviderBase;
import com.zenberia.multispace.ads.proxy.MaxAdProvider;
import com.zenberia.multispace.ads.proxy.Provider1001;
import com.zenberia.multispace.ads.proxy.Provider1002;
import com.zenberia.multispace.ads.proxy.ProxyAdProvider;
import com.zenberia.multispace.ads.proxy2.ProxyConfig;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.pay.PayManager;
import com.unity3d.tools.device.LogUtils;
import com.unity3d.tools.device.permission.StorageAccess;

import java.lang.ref.WeakReference;

/**
 * Process-wide singleton that wires ad providers to placements.
 */
public class AdManager extends AdManager2 {
    public static final String LOG_TAG = "AdMgr";

    /**
     * volatile lets the unsynchronized null check in getInstance see a fully constructed instance.
     */
    private static volatile AdManager sInstance;
    public static boolean isAdsInitialized;

    /**
     * Held weakly so the manager does not keep a finished activity alive.
     */
    public WeakReference<Activity> currentActivity;
    private String currentPlacement;
    private int currentAdType = 0;

    public static final int INTERSTITIAL_TYPE = 1;
    public static final int NATIVE_TYPE = 2;

    private AdManager() {
        super();
    }

    private void registerVappStateReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenberia.multispace.androidx.app.RESUME_ACTIVITY");
        intentFilter.addAction("com.zenberia.multispace.androidx.app.FINISH_ACTIVITY");
        intentFilter.addAction("com.zenberia.multispace.androidx.app.ACTION_WHATSAPP_BLOCK_ACTIVITY");
        context.registerReceiver(new VappStateReceiver(), intentFilter);
    }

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
     * The saved proxy config must load before the useProxy check below reads it. The "1009"
     * provider is added only without a custom channel or when the proxy is on.
     */
    public void initAdSdk(Context context) {
        ProxyConfig.loadSavedConfig();
        registerVappStateReceiver(context);
        init(context);
        adapters.put("1004", new MaxAdProvider());
        adapters.put("1001", new Provider1001());
        adapters.put("1002", new Provider1002());
        if (FeatureFlags.getCustomChannel() == null || ProxyConfig.useProxy) {
            adapters.put("1009", new ProxyAdProvider());
        }
    }

    /**
     * Synchronized with pendingInit, so repeat calls during or after SDK setup start nothing new.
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
     * Skipped for purchasers, when ads are disabled by flag, and on API 30 or later while
     * all-files access is not yet granted.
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

    public void setAdTypeForPlacement(String placement, int adType) {
        setCurrentPlacement(placement);
        currentAdType = adType;
    }

    /**
     * 判断 placement 是否开启
     */
    public boolean isPlacementEnabled(String placement) {
        return AdConfigStore.loadConfig(placement).showEnabled;
    }

    /**
     * Resolves the ads configured for the placement and initialises the banner and native ones.
     */
    public void showPlacement(Context context, String placement,
                              AdConfig.AdFormat adType) {
        for (AdConfigItem.PriorityItem item : getPriorityList(placement)) {
            AbstractAdManager provider = (AbstractAdManager) adapters.get(item.source);
            if (provider == null) {
                continue;
            }

            String adId = provider.resolveAdId(placement, item.adId);
            if (TextUtils.isEmpty(adId)) {
                LogUtils.logWarn(LOG_TAG, placement + " Ad Id is null or empty, Please check it!");
                continue;
            }

            BaseAd ad = provider.getRealAdItem(adType, placement, adId);

            if (adType == AdConfig.AdFormat.BANNER || adType == AdConfig.AdFormat.NATIVE) {
                ad.initAd(context, placement);
            }
        }

        // The activity reference is cleared after every call.
        currentActivity = null;
    }

    public int getAdType() {
        return currentAdType;
    }

    public AdProviderBase getAdapter(String adSource) {
        return adapters.get(adSource);
    }

    public void preloadNativeAds(Context context) {
        preload(context, AdConfig.AdScenes.RESUME_INSERT_SCENE);
    }

    public void setCurrentPlacement(String placement) {
        currentPlacement = placement;
    }

    public String getCurrentPlacement() {
        return currentPlacement;
    }

    public interface LoadCallback {
        void onFailed();

        void onSuccess();
    }

    public interface ShowCallback {
        void onFailed();

        void onSuccess();
    }
}
