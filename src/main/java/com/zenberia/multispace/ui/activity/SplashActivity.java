/*
 * Decides where an app launch goes next and keeps the splash screen up until then. When
 * FeatureFlags.isShowPrivacyPolicy() is true, it either loads the main interstitial placement
 * while a progress bar runs and opens MainActivity when the bar ends, or opens MainActivity at
 * once. Otherwise, on Android 13 and later without notifications enabled, it first requests
 * POST_NOTIFICATIONS; the result, proceedIfReady or a later window-focus gain then leads to
 * checkPermissions, whose granted callback opens AddAppActivity. The launched flag keeps the
 * window-focus path from starting twice, and adLoaded, set by adListener, shortens the running
 * progress animation.
 */
package com.zenberia.multispace.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zenberia.multispace.MainActivity;
import com.zenberia.multispace.R;
import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.listener.AdsReadyListener;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.base.BasePermissionActivity;
import com.zenberia.multispace.report.AppOpenReporter;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.device.analytics.StatisticsHelper;
import com.unity3d.tools.device.permission.PermissionUtils;

/**
 * 显示引导页，准备完成后进入MainActivity
 * - 第一次直接进入新app添加引导
 * - 其他情况判断是否展示广告，有则展示广告和进度条，无则直接进入MainActivity
 */
public class SplashActivity extends BasePermissionActivity implements AdsReadyListener {
    private static final String TAG = "SplashActivity";
    /**
     * Delay in milliseconds before the first-launch path in loadAdThenProceed calls initAds and
     * continueToNext.
     */
    private static final long minSplashDelay = 400L;
    /**
     * Request code passed with the notification permission request and matched in
     * onRequestPermissionsResult.
     */
    private static int notificationPermissionRequestCode = 1001;

    /**
     * Set when the progress animation starts; the update listener measures the 1500 ms threshold
     * from it.
     */
    private long startTime;
    private View headerView;
    private ProgressBar progressBar;
    /**
     * Becomes true once a route to the next screen is chosen, so later focus gains in
     * onWindowFocusChanged start nothing more.
     */
    private boolean launched;

    private ValueAnimator progressAnimator;

    @Override
    public void finish() {
        super.finish();
        // Listeners are removed before cancel because ValueAnimator.cancel also dispatches
        // onAnimationEnd, which would call openMainActivity again on a finishing activity.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppOpenReporter.getInstance().onAppOpen();

        setTheme(R.style.AppTheme_Main);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.loading);
        headerView = findViewById(R.id.ll_header);

        if (FeatureFlags.isShowPrivacyPolicy()) {
            launched = true;
            // The ad-and-progress path needs a non-zero configured load time and an enabled main
            // interstitial placement; otherwise MainActivity opens straight away.
            if (FeatureFlags.getSplashAdLoadTime() != 0 && AdManager.getInstance().isPlacementEnabled(AdConfig.AdScenes.MAIN_INSERT_SCENE)) {
                showSplashAd();
                startProgressAnimation();
                FirebaseStatistics.getInstance().sendEvent("splash_page_show");
            } else {
                openMainActivity();
            }
        } else {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
            // devices skip the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.areNotificationsEnabled()) {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.POST_NOTIFICATIONS},
                        notificationPermissionRequestCode
                );
            } else {
                proceedIfReady();
            }
        }
    }

    @Override
    protected void onDestroy() {
        adListener = null;
        AdManager.getInstance().clearListener();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!FeatureFlags.isShowPrivacyPolicy()) {
            checkPermissions(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the bar from reaching its end, and opening MainActivity, while the splash
        // is not in the foreground.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == notificationPermissionRequestCode) {
            proceedIfReady();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (progressAnimator != null) {
            progressAnimator.resume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Runs only while launched is still false, which is the case when proceedIfReady did not
        // continue.
        if (focus && !launched) {
            if (!FeatureFlags.isShowPrivacyPolicy()) {
                launched = true;
                loadAdThenProceed();
            }
        }
    }

    @Override
    public void onAgree() {
        // Before Android M the flag is set and AddAppActivity opened directly, without the
        // superclass handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onAgree();
        } else {
            FeatureFlags.setShowPrivacyPolicy(true);
            StatisticsHelper.getInstance().sendNormalStatistics("start_guild", "start_button_click", false);
            if (guildDialog.isShowing()) {
                guildDialog.dismiss();
            }
            openAddApp();
        }
    }

    @Override
    public void onAdsReady() {
        // Once the ad SDKs are ready, the interstitial placement is loaded with the same success
        // callback.
        AdManager.getInstance().loadAdWithCallback(SplashActivity.this, AdConfig.AdScenes.MAIN_INSERT_SCENE, adListener);
    }

    /**
     * If the ad SDKs are already ready the placement loads now; otherwise this activity registers
     * so that onAdsReady loads it later.
     */
    private void showSplashAd() {
        if (AdManager.getInstance().isAdsReady()) {
            AdManager.getInstance().loadAdWithCallback(this, AdConfig.AdScenes.MAIN_INSERT_SCENE, adListener);
        } else {
            AdManager.getInstance().setListener(this);
        }
    }

    private void initAds() {
        // Initialisation and preloading run only once; when ads are ready nothing is logged or
        // repeated.
        if (AdManager.getInstance().isAdsReady()) {
            return;
        }
        Logger.i(TAG, "initAds start");
        long start = System.currentTimeMillis();
        AdManager.getInstance().init(getApplicationContext());
        AdManager.getInstance().preloadAllAds(SplashActivity.this);
        Logger.i(TAG, "initAds end " + (System.currentTimeMillis() - start));
    }

    private void proceedIfReady() {
        // Continues only when ads are ready or the first-open guide flag is false; otherwise
        // launched stays false and onWindowFocusChanged takes over.
        if (AdManager.getInstance().isAdsReady() || !FeatureFlags.isFirstOpenShowGuide()) {
            launched = true;
            continueToNext();
        }
    }

    /**
     * Set by adListener on a successful load and read by the progress update listener.
     */
    boolean adLoaded = false;
    AdManager.LoadCallback adListener = new AdManager.LoadCallback() {
        @Override
        public void onSuccess() {
            adLoaded = true;
        }

        @Override
        public void onFailed() {
        }
    };

    private void loadAdThenProceed() {
        if (AdManager.getInstance().isAdsReady()) {
            AdManager.getInstance().preloadAllAds(SplashActivity.this);
        } else {
            // After minSplashDelay ms the ads are initialised and the flow continues to
            // checkPermissions.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initAds();
                    continueToNext();
                }
            }, minSplashDelay);
        }
    }

    private void openAddApp() {
        AddAppActivity.start(this, AddAppActivity.TYPE_LAUNCHER);
        finish();
    }

    private void continueToNext() {
        checkPermissions(false);
    }

    private void startProgressAnimation() {
        startTime = System.currentTimeMillis();
        progressBar.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.VISIBLE);
        progressBar.setMax(500);
        // A configured load time below 2 seconds gives 2000 ms; for example 5 gives 5000 ms.
        final long defaultDuration = FeatureFlags.getSplashAdLoadTime() < 2 ? 2000L : FeatureFlags.getSplashAdLoadTime() * 1000L;
        progressAnimator = ValueAnimator.ofInt(0, 500);
        // When an interstitial is already available the bar runs a fixed 2000 ms instead of the
        // configured time.
        if (AdManager.getInstance().hasAvailableAd(AdConfig.AdScenes.MAIN_INSERT_SCENE)) {
            progressAnimator.setDuration(2000L);
        } else {
            progressAnimator.setDuration(defaultDuration);
        }
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Integer value = (Integer) animation.getAnimatedValue();
                progressBar.setProgress(value);
                // Once the ad has loaded and more than 1500 ms have passed, the duration drops to
                // 500 ms, already shorter than the elapsed time, so the animator finishes almost
                // at once.
                if (adLoaded && System.currentTimeMillis() - startTime > 1500) {
                    progressAnimator.setDuration(500L);
                }
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Reaching the end of the bar is the only trigger that opens MainActivity on the
                // ad path.
                openMainActivity();
            }
        });
        progressAnimator.start();
        progressBar.postDelayed(() -> progressBar.invalidate(), 200);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("key_first_init", false);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPermissionsGranted() {
        // On Android M and later AddAppActivity always opens; before M the guide dialog shows only
        // when the first-open guide flag is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openAddApp();
        } else if (!FeatureFlags.isFirstOpenShowGuide()) {
            showGuildDialog();
        } else {
            openAddApp();
        }
    }
}
