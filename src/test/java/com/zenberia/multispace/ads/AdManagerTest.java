/*
 * Tests AdManager with the Application's own wiring. Scene configs are stored as JSON through
 * AdConfigStore, per-source adapters load and show ads, and AdThrottle gates shows by install age
 * and intervals. Broadcasts about cloned apps drive preloading and showing. Because AdManager and
 * PayManager keep state in statics, setUp clears listeners and tearDown resets the purchase flag
 * and isMainResumed.
 */
package com.zenberia.multispace.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.tools.utils.pref.SharedPrefs;
import com.zenberia.multispace.ads.admob.AdMobAd;
import com.zenberia.multispace.ads.admob.BaseAd;
import com.zenberia.multispace.ads.admob.AppLovinMaxAd;
import com.zenberia.multispace.ads.config.AdConfig.AdFormat;
import com.zenberia.multispace.ads.config.AdConfig.AdScenes;
import com.zenberia.multispace.ads.config.AdConfigItem;
import com.zenberia.multispace.ads.config.AdConfigStore;
import com.zenberia.multispace.ads.listener.AdLoadedListener;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.base.AppPrefs;
import com.zenberia.multispace.pay.PayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The ad logic as the app joins it: the Application runs AdManager.initAdSdk over the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final String MAIN = AdScenes.MAIN_INSERT_SCENE;
    private final AdManager ads = AdManager.getInstance();
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton outlives each test's app: drop screens other tests left listening.
        ads.listeners.clear();
        // Backdates the install time by a day; the throttle test overrides it with 0 to hit the
        // new-user block.
        installedAgo(TimeUnit.DAYS.toMillis(1));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        setPurchased(false);
        AdManager.isMainResumed = false;
    }

    @Test
    public void storedConfigShowsInsertThroughFirstReadySourceAndRecordsIt() {
        config(MAIN, "[{\"source\":\"1001\",\"ad_id\":\"\"},{\"source\":\"1004\",\"ad_id\":\"\"}]");
        // Only source 1004 is loaded, so the show must skip 1001, which has nothing ready, and use
        // 1004.
        ads.getAdapter("1004").loadInterstitial(activity, MAIN, "", null);
        idle();
        assertFalse(ads.getAdapter("1001").isInterstitialEnabled(MAIN, ""));
        assertTrue(ads.hasAvailableAd(MAIN));

        assertTrue(ads.showAd(activity, MAIN));
        // A successful show stamps both the scene's last show time and the global insert time that
        // the throttles read.
        assertTrue(AdConfigStore.getLastShowTime(MAIN) > 0);
        assertTrue(FeatureFlags.getInsertAdTime() > 0);
    }

    @Test
    public void throttlesBlockNewUserAndIntervalsButShortcutPassesGlobalInterval() {
        String shortcut = AdScenes.SHORTCUT_INSERT_SCENE;
        // An install time of now places the shortcut scene inside the new-user block.
        installedAgo(0);
        assertFalse(AdThrottle.canShowAd(shortcut));

        installedAgo(TimeUnit.DAYS.toMillis(1));
        // A fresh global insert time blocks the vapp splash scene. passesAdChecks for the shortcut
        // ignores that global interval, but fails once the shortcut's own last show time is now.
        FeatureFlags.setInsertAdTime(System.currentTimeMillis());
        assertFalse(AdThrottle.canShowAd(AdScenes.VAPP_SPLASH_INSERT_SCENE));
        assertTrue(AdThrottle.passesAdChecks(shortcut));

        AdConfigStore.setLastShowTime(shortcut, System.currentTimeMillis());
        assertFalse(AdThrottle.passesAdChecks(shortcut));
    }

    @Test
    public void failingSourceHandsOnToNext() {
        String vapp = AdScenes.VAPP_SPLASH_INSERT_SCENE;
        // Source 1002 comes first with an ad id of one space; success must come from 1001 further
        // down.
        config(vapp, "[{\"source\":\"1002\",\"ad_id\":\" \"},{\"source\":\"1001\",\"ad_id\":\"\"}]");
        boolean[] loaded = new boolean[1];
        ads.loadAdWithCallback(activity, vapp, new AdManager.LoadCallback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess() {
                loaded[0] = true;
            }
        });
        idle();
        assertTrue(loaded[0]);
        assertTrue(ads.getAdapter("1001").isInterstitialEnabled(vapp, ""));
    }

    @Test
    public void defaultsWithoutConfigAndNativeLandsInItsContainer() {
        String nativeScene = AdScenes.MAIN_NATIVE_SCENE;
        // With no stored config the main insert scene is off, yet built-in defaults still give
        // priority lists and the shortcut settings checked below.
        assertFalse(ads.isPlacementEnabled(MAIN));
        assertEquals("1002", ads.getPriorityList(MAIN).get(0).source);
        AdConfigItem shortcut = AdConfigStore.loadConfig(AdScenes.SHORTCUT_INSERT_SCENE);
        assertTrue(shortcut.showEnabled);
        assertEquals(1, shortcut.showIntervalMinutes);
        assertEquals("1002", shortcut.priorityList.get(0).source);
        assertEquals("1004", ads.getPriorityList(AdScenes.MAIN_BANNER_SCENE).get(0).source);

        String[] notified = new String[1];
        // The listener records the scene it is notified about, showing that native loads report by
        // scene.
        AdLoadedListener listener = scene -> notified[0] = scene;
        ads.addListener(listener);
        ads.loadNativeAd(activity, nativeScene);
        idle();
        ads.removeListener(listener);
        assertEquals(nativeScene, notified[0]);
        FrameLayout container = new FrameLayout(activity);
        // showNativeView places a NativeAdView in the given container as its first child.
        assertTrue(ads.showNativeView(activity, nativeScene, container, null));
        assertTrue(container.getChildAt(0) instanceof NativeAdView);
    }

    @Test
    public void launchAdIsSkippedWhenPurchased() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        config(MAIN, "[{\"source\":\"1002\",\"ad_id\":\"\"}]");
        ads.preload(activity, MAIN);
        idle();
        // With the purchase flag set, showLaunchAd shows nothing, so the main scene's last show
        // time stays 0; clearing it lets the same preloaded ad show.
        setPurchased(true);
        ads.showLaunchAd(activity);
        assertEquals(0, AdConfigStore.getLastShowTime(MAIN));

        setPurchased(false);
        ads.showLaunchAd(activity);
        assertTrue(AdConfigStore.getLastShowTime(MAIN) > 0);
    }

    @Test
    public void vappStateReceiverPreloadsOnResumeAndShowsOnFinish() {
        String resume = AdScenes.RESUME_INSERT_SCENE;
        // The launched package matches the broadcast's resume package, so the receiver clears it
        // and preloads the resume scene.
        ads.setLaunchedApp("com.example.clone", AdManager.LAUNCH_VIA_LOADING);
        ads.setCurrentActivity(activity);
        app.sendBroadcast(new Intent("com.zenberia.multispace.androidx.app.RESUME_ACTIVITY")
                .putExtra("resume_activity_pkg_name", "com.example.clone"));
        idle();
        assertNull(ads.getLaunchedPackage());
        assertTrue(ads.hasAvailableAd(resume));

        // With the main screen marked resumed, the finish broadcast starts InsertAdHandlerActivity
        // within 300 ms, and creating it shows the resume ad.
        AdManager.isMainResumed = true;
        app.sendBroadcast(new Intent("com.zenberia.multispace.androidx.app.FINISH_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent handler = shadowOf(app).getNextStartedActivity();
        assertEquals(InsertAdHandlerActivity.class.getName(), handler.getComponent().getClassName());
        Robolectric.buildActivity(InsertAdHandlerActivity.class, handler).create();
        assertTrue(AdConfigStore.getLastShowTime(resume) > 0);
    }

    @Test
    public void resultOfATimedOutLoadIsDroppedWhileANewLoadRuns() throws Exception {
        // Each row pairs an adapter with the private timeout runnable of its format; running it by
        // hand times out the first load.
        Object[][] cases = {
                {new AppLovinMaxAd(AdFormat.INSERT, "max-i", MAIN), "insertTimeoutTask"},
                {new AppLovinMaxAd(AdFormat.BANNER, "max-b", MAIN), "bannerTimeoutTask"},
                {new AdMobAd(AdFormat.INSERT, "admob-i", MAIN), "insertTimeoutTask"},
                {new AdMobAd(AdFormat.BANNER, "admob-b", MAIN), "bannerTimeoutTask"},
                {new AdMobAd(AdFormat.NATIVE, "admob-n", MAIN), "nativeTimeoutTask"}};
        for (Object[] c : cases) {
            BaseAd ad = (BaseAd) c[0];
            Calls first = new Calls(), second = new Calls();
            // load calls all three loaders, but each ad answers only its own format, so each Calls
            // gets one letter.
            load(ad, activity, first);
            ((Runnable) ReflectionHelpers.getField(ad, (String) c[1])).run();
            load(ad, activity, second);
            idle();
            // The first callback must hold only F from the timeout, never a late S; the second
            // load alone gets S.
            assertEquals(c[1] + " of " + ad.getClass().getSimpleName(), "F", first.got);
            assertEquals("S", second.got);
        }
    }

    @Test
    public void bannerRefreshNeitherRepeatsSuccessNorDestroysTheHeldBanner() throws Exception {
        AdMobAd ad = new AdMobAd(AdFormat.BANNER, "admob-b", AdScenes.MAIN_BANNER_SCENE);
        Calls first = new Calls();
        // The banner is loaded and shown, then the AdView reloads itself, a second load runs and
        // the shown view reports a failure.
        ad.loadBannerAd(activity, first);
        idle();
        FrameLayout container = new FrameLayout(activity);
        assertTrue(ad.showInlineAd(activity, container, null));
        AdView shown = (AdView) container.getChildAt(0);
        shown.loadAd(new AdRequest.Builder().build());
        idle();
        ad.loadBannerAd(activity, new Calls());
        idle();
        ((AdListener) ReflectionHelpers.getField(shown, "adListener")).onAdFailedToLoad(new LoadAdError(3, "No fill"));
        idle();
        // The first callback stays a single S and the banner stays showable, so a refresh neither
        // repeats success nor tears down the held view.
        assertEquals("S", first.got);
        assertTrue(ad.canShowInline());
    }

    /** Each ad answers only the load call of its own format. */
    private static void load(BaseAd ad, Context context, AdManager.LoadCallback callback) {
        ad.loadInterstitial(context, callback);
        ad.loadBannerAd(context, callback);
        ad.loadNativeAd(context, callback);
    }

    private static class Calls implements AdManager.LoadCallback {
        /**
         * Each callback appends a letter, so got records order and count, e.g. FS for a failure
         * then a success.
         */
        String got = "";

        @Override
        public void onSuccess() {
            got += "S";
        }

        @Override
        public void onFailed() {
            got += "F";
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void installedAgo(long millis) {
        // Stores now minus millis as the install time in the app's pref file; 0 means installed
        // just now.
        SharedPrefs.putLong(AppPrefs.KEY_INSTALL_TIME, System.currentTimeMillis() - millis, AppPrefs.PREF_FILE_NAME);
    }

    private static void config(String scene, String priority) {
        // Wraps a priority JSON array in a scene config that is shown, with no interval and no
        // new-user delay.
        AdConfigStore.saveConfig(scene, "{\"is_show\":true,\"show_interval\":0,\"new_user_avoid_time\":0,\"priority_v2\":" + priority + "}");
    }

    private static void setPurchased(boolean purchased) throws Exception {
        // purchased is a private static, so reflection sets it with a null target.
        Field field = PayManager.class.getDeclaredField("purchased");
        field.setAccessible(true);
        field.set(null, purchased);
    }
}
