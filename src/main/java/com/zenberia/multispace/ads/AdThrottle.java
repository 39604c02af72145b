/*
 * Decides whether an ad may be shown for a scene, using time windows read from FeatureFlags and
 * AppPrefs plus the scene's AdConfigItem loaded from AdConfigStore. canShowAd runs the checks in a
 * fixed order: new-user block, global insert interval (skipped for the shortcut insert scene), the
 * scene's show switch, then the scene's own new-user flag. passesAdChecks adds the scene's
 * interval check on top of canShowAd, and isAdAllowed runs the same chain without the global
 * interval. No state is held; every call reads the clock and the config again.
 */
package com.zenberia.multispace.ads;

import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.config.AdConfigItem;
import com.zenberia.multispace.ads.config.AdConfigStore;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.base.AppPrefs;
import com.unity3d.tools.device.log.Logger;

import java.util.concurrent.TimeUnit;

/**
 * 广告投放门控工具类。
 * 集中管理广告展示前的各项条件检查，包括全局间隔、新用户保护及场景级间隔。
 */
public class AdThrottle {
    private static final String TAG = "AdMgr";

    /**
     * 判断当前距离上次全局展示是否处于屏蔽时间窗口内。
     */
    public static boolean isWithinGlobalInterval() {
        long currentTime = System.currentTimeMillis();
        // Elapsed time since the last insert is compared with the flag value read as minutes; with
        // an interval of 30 and a last insert 20 minutes ago, 1,200,000 < 1,800,000 gives true. A
        // stored time later than now gives a negative difference, which also counts as inside the
        // window.
        return currentTime - FeatureFlags.getInsertAdTime()
                < TimeUnit.MINUTES.toMillis(FeatureFlags.getInsertAdInterval());
    }

    /**
     * 综合判断当前时机是否允许展示指定场景的广告。
     */
    public static boolean canShowAd(String scene) {
        if (isNewUserBlocked()) {
            Logger.i(TAG,
                    scene + " Global new user blocking, not show ad");
            return false;
        }

        // Only the shortcut insert scene skips the global interval, and the new-user block above
        // still applies to it.
        if (isWithinGlobalInterval() && !scene.equals(AdConfig.AdScenes.SHORTCUT_INSERT_SCENE)) {
            Logger.i(TAG,
                    scene + " within the global interval, not show ad");
            return false;
        }

        // The scene config is read only after the two time checks have passed.
        AdConfigItem config = AdConfigStore.loadConfig(scene);
        if (!config.showEnabled) {
            Logger.i(TAG,
                    scene + " config is off");
            return false;
        }
        if (config.isNewUserAvoid()) {
            Logger.i(TAG,
                    scene + " new user blocking, not show ad");
            return false;
        }
        return true;
    }

    /**
     * 判断是否在新用户保护期内。
     */
    public static boolean isNewUserBlocked() {
        long currentTime = System.currentTimeMillis();
        // The flag getter is passed 10, and its result is read as minutes; an install 5 minutes
        // ago against a 10-minute window gives 300,000 < 600,000, so ads are blocked.
        return currentTime - AppPrefs.getInstallTime()
                < TimeUnit.MINUTES.toMillis(FeatureFlags.getNewUserAdAvoidTime(10));
    }

    /**
     * 判断当前广告总体输出限制是否允许展示。
     */
    public static boolean isAdAllowed(String scene) {
        // Unlike canShowAd, no global interval check is made here, so a recent insert does not
        // block any scene.
        if (isNewUserBlocked()) {
            Logger.i(TAG,
                    "Global new user blocking, not show ad");
            return false;
        }
        AdConfigItem config = AdConfigStore.loadConfig(scene);
        if (!config.showEnabled) {
            Logger.i(TAG,
                    scene + " config is off");
            return false;
        }
        if (config.isNewUserAvoid()) {
            Logger.i(TAG,
                    scene + " new user blocking, not show ad");
            return false;
        }
        return true;
    }

    /**
     * 附加场景级间隔后的展示门控判断。
     */
    public static boolean passesAdChecks(String scene) {
        if (!canShowAd(scene)) {
            return false;
        }
        // The config is loaded again here, and a true result from the scene's own interval check
        // rejects the ad.
        AdConfigItem config = AdConfigStore.loadConfig(scene);
        if (config.isWithinIntervalMinutes(scene)) {
            Logger.i(TAG,
                    scene + " new user blocking, not show ad");
            return false;
        }
        return true;
    }
}
