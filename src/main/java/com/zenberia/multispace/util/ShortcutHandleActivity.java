/*
 * Turns a launcher shortcut into one of three outcomes: a virtual app launch, a prompt to install
 * the 32-bit plugin, or a fallback to MainActivity. Once permissions are granted, handleIntent
 * reads the user id and target intent from the extras and asks for a shortcut-scene ad. It then
 * picks a path from the package and its installed users. The launch path shows a loading view,
 * then either waits a fixed delay or runs a progress animation; when the animation ends, the ad is
 * shown if available, otherwise the app is launched. adState links the ad to the lifecycle: after
 * an ad, onResume launches the app, and after a launch, onPause finishes this activity.
 */
package com.zenberia.multispace.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.melvono.whats.web.BaseWhatsActivity;

import com.zenberia.multispace.MainActivity;
import com.zenberia.multispace.R;
import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.listener.AdsReadyListener;
import com.zenberia.multispace.base.BasePermissionActivity;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.apps.UserIdAllocator;
import com.zenberia.multispace.config.RemoteConfigManager;
import com.zenberia.multispace.ui.dialog.Install32BitPluginDialog;
import com.zenberia.multispace.va.VirtualAppManager;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.VirtualConstants;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.device.log.Logger;

import java.net.URISyntaxException;

public class ShortcutHandleActivity extends BasePermissionActivity implements AdsReadyListener {
    /**
     * Set by adCallback when the shortcut-scene ad loads; the progress update listener reads it to
     * shorten the remaining animation.
     */
    boolean adLoaded = false;
    /**
     * Every loadAdWithCallback call here uses this callback; a failure leaves adLoaded false, so
     * the progress bar keeps its full duration.
     */
    AdManager.LoadCallback adCallback = new AdManager.LoadCallback() {
        @Override
        public void onSuccess() {
            adLoaded = true;
        }

        @Override
        public void onFailed() {

        }
    };

    private static final String TAG = "ShortcutActivity";
    private ProgressBar loadingBar;
    private Install32BitPluginDialog installDialog;
    private ValueAnimator progressAnimator;
    /**
     * Wall-clock time when the progress animation started; the update listener measures elapsed
     * time from it.
     */
    private long animationStartMillis;
    private boolean adShown = false;
    /**
     * Filled in by handleIntent; the delayed runnable, onResume and showAdOrLaunch all pass these
     * to launchVirtualApp.
     */
    private int userId;
    private String packageName;
    /**
     * Display label for the web package entry; it stays empty for other packages and is handed to
     * the web activity launcher.
     */
    private String appAlias = "";
    private long createdAtMillis;

    private void showAd() {
        // If ads are ready, the shortcut-scene ad loads now; otherwise this activity registers,
        // and onAdsReady issues the same load later.
        if (AdManager.getInstance().isAdsReady()) {
            AdManager.getInstance().loadAdWithCallback(this, AdConfig.AdScenes.SHORTCUT_INSERT_SCENE, adCallback);
        } else {
            AdManager.getInstance().setListener(this);
        }
    }

    @Override
    protected void onPermissionsGranted() {
        // The intent is handled first, then a remote config fetch is requested.
        handleIntent();
        RemoteConfigManager.getInstance().fetch();
    }

    @Override
    public void onAdsReady() {
        AdManager.getInstance().loadAdWithCallback(this, AdConfig.AdScenes.SHORTCUT_INSERT_SCENE, adCallback);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored for the first 5000 ms after onCreate; for example, a press at 3
        // s does nothing and one at 6 s finishes.
        if (System.currentTimeMillis() - createdAtMillis > 5000) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdAtMillis = System.currentTimeMillis();
        // Shortcut handling waits until the permission check calls onPermissionsGranted.
        checkPermissions(true);
    }

    @Override
    protected void onDestroy() {
        adCallback = null;
        // Unregisters this activity from AdManager's ads-ready notification before destruction.
        AdManager.getInstance().clearListener();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // VAPP_START means launchVirtualApp has already run, so this activity is finished and does
        // not remain behind the launched app.
        if (adState == AdState.VAPP_START) {
            finish();
        }
        // A paused animator cannot reach its end, so showAdOrLaunch does not fire while the
        // activity is in the background.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AD_SHOW is set only when the interstitial was actually shown; coming back here after the
        // ad starts the app.
        if (adState == AdState.AD_SHOW) {
            launchVirtualApp(userId, packageName);
        }
        // resume() does nothing to an animator that was not paused, so this is harmless when
        // onPause did not pause it.
        if (progressAnimator != null) {
            progressAnimator.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen while the plugin dialog is up ends the flow; nulling the field makes
        // any later showInstallDialog build a fresh dialog.
        if (installDialog != null && installDialog.isShowing()) {
            installDialog.dismiss();
            installDialog = null;
            finish();
        }
    }

    private void showLoadingView(String pkgName, String alias) {
        // The black background with 0.4 dim is applied before any check, so even the early returns
        // below leave a dimmed window.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.4f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Each early return here skips setContentView, so loadingBar stays null and
        // startProgressAnimation falls back to MainActivity.
        if (pkgName == null) {
            Logger.i(TAG,
                    new Object[]{"pkgName is empty"});
            return;
        }
        // The label and icon are read from VirtualCore's package manager, not this activity's own.
        PackageManager pm = VirtualCore.get().getPackageManager();
        String appName = null;
        Drawable drawable = null;
        try {
            CharSequence vAppName = pm.getPackageInfo(pkgName, 0).applicationInfo.loadLabel(pm);
            drawable = pm.getPackageInfo(pkgName, 0).applicationInfo.loadIcon(pm);
            if (vAppName != null) {
                appName = vAppName.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.i(TAG,
                    new Object[]{"NameNotFoundException"});
            e.printStackTrace();
            return;
        }
        if (TextUtils.isEmpty(appName) || drawable == null) {
            Logger.i(TAG,
                    new Object[]{"appName or drawable is null"});
            return;
        }

        setContentView(R.layout.activity_shortcut);
        loadingBar = findViewById(R.id.loading_bar);
        TextView tvOpen = findViewById(R.id.tv_open_text);
        // A non-empty alias replaces the app label.
        tvOpen.setText(TextUtils.isEmpty(alias) ? appName : alias);
        ImageView ivIcon = findViewById(R.id.iv_loading);
        ivIcon.setImageDrawable(drawable);
    }

    /**
     * Starts at INIT. showAdOrLaunch sets AD_SHOW and launchVirtualApp sets VAPP_START, and
     * onResume and onPause act on these.
     */
    enum AdState {
        INIT, AD_SHOW, VAPP_START
    }

    private AdState adState = AdState.INIT;

    private void showInstallDialog(String appName, final String pkgName) {
        // The dialog and its three listeners are built once and reused; later calls only update
        // its texts.
        if (installDialog == null) {
            installDialog = new Install32BitPluginDialog(this);
            installDialog.setCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button sends an event keyed by the dialog's app name, dismisses
                    // the dialog, and finishes in every case.
                    if (installDialog != null && installDialog.isShowing()) {
                        FirebaseStatistics.getInstance()
                                .sendEventWithValue("32bit_plugin_dialog_close", "package_name", installDialog.getAppName());
                        installDialog.dismiss();
                    }
                    finish();
                }
            });
            installDialog.setInstallClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (installDialog != null && installDialog.isShowing()) {
                        FirebaseStatistics.getInstance()
                                .sendEventWithValue("32bit_plugin_dialog_click_install", "package_name", installDialog.getAppName());
                        installDialog.dismiss();
                    }
                    // Opens the market page for the 32-bit addon package, then finishes whether or
                    // not the dialog was showing.
                    MarketUtil.openMarket(ShortcutHandleActivity.this,
                            VirtualConstants.ADDON_PACKAGE_ARM32, "");
                    finish();
                }
            });
            installDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, back included, finishes the activity unless it is already
                    // finishing.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
        }
        // setAppName receives the package name and setDescription the label; the click events read
        // that package name back through getAppName.
        installDialog.setAppName(pkgName);
        installDialog.setDescription(appName);
        // The texts are updated even on a finishing activity, but the dialog is not shown.
        if (isFinishing()) {
            return;
        }
        FirebaseStatistics.getInstance()
                .sendEventWithValue("32bit_plugin_dialog_show", "package_name", pkgName);
        installDialog.show();
    }

    private void handleIntent() {
        Intent shortcutIntent = getIntent();
        if (shortcutIntent == null) {
            finish();
            return;
        }

        // Missing extras give user 0 and null strings; a null or unparsable uri leaves
        // launchIntent null, which finishes below.
        userId = shortcutIntent.getIntExtra("_VA_|_user_id_", 0);
        String splash = shortcutIntent.getStringExtra("_VA_|_splash_");
        String uri = shortcutIntent.getStringExtra("_VA_|_uri_");
        try {
            if (splash != null) {
                Intent.parseUri(splash, 0);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Intent launchIntent = null;
        try {
            if (uri != null) {
                launchIntent = Intent.parseUri(uri, 0);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (launchIntent == null) {
            finish();
            return;
        }
        packageName = launchIntent.getPackage();
        // The statistic reports the user one-based; for example, user 0 of package p is sent as "p
        // - 1".
        String shortcutStatInfo = String.format("%s - %d", packageName, userId + 1);
        FirebaseStatistics.getInstance()
                .sendEventWithValue("launch_shortcut", "package_name", shortcutStatInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Clearing the selector makes the intent resolve by its own fields instead of a
            // selector intent.
            launchIntent.setSelector(null);
        }

        // Shows the ad now if ads are ready. Otherwise it registers for onAdsReady, which shows
        // the ad for the same scene later.
        showAd();

        // The web package has no installed-users check; it proceeds only if UserIdAllocator marks
        // userId as used, and its loading view borrows the regular package's label and icon.
        if (TextUtils.equals("webxxx.com.whatsapp", packageName)) {
            if (UserIdAllocator.getInstance().isUsed(userId)) {
                appAlias = launchIntent.getStringExtra("extra_app_alias_name");
                if (TextUtils.isEmpty(appAlias)) {
                    // The default alias ends with the one-based user number; for example, user 2
                    // gets the suffix (3).
                    appAlias = "Whats Web(" + (userId + 1) + ")";
                }
                showLoadingView("com.whatsapp", appAlias);
                scheduleLaunch();
            } else {
                launchMainActivity();
                finish();
            }
            return;
        }

        // Launching requires this exact user id among the package's installed users; an empty
        // array or a missing id goes to MainActivity.
        int[] userIds = VirtualCore.get().getInstalledUsers(packageName);
        if (userIds.length > 0) {
            boolean has = false;
            for (int id : userIds) {
                if (userId == id) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                launchMainActivity();
                finish();
                return;
            }
            // With an update pending, the launch is not started here but handed to MainActivity
            // along with the intent.
            if (VirtualAppManager.getInstance().isUpdateAvailable(packageName, userId)
                    || VirtualAppManager.getInstance().shouldUpdate(packageName, userId)) {
                ComponentName component = launchIntent.getComponent();
                // An intent whose explicit component belongs to a different package is dropped
                // without launching anything.
                if (component != null && !TextUtils.equals(component.getPackageName(), packageName)) {
                    finish();
                    return;
                }
                // Removes the four URI-grant flags before the intent is placed in MainActivity's
                // extras.
                launchIntent.setFlags(launchIntent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                launchMainWithIntent(launchIntent, userId);
            } else {
                // Packages that need the plugin get the install dialog. The label comes from the
                // host PackageManager and stays empty on any exception, a non-String label
                // included.
                boolean needsPlugin = VirtualAppManager.getInstance().needsPluginInstall(packageName);
                if (!needsPlugin) {
                    showLoadingView(packageName, "");
                    scheduleLaunch();
                } else {
                    String appName = "";
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                        if (ai != null) {
                            appName = (String) ai.loadLabel(getPackageManager());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showInstallDialog(appName, packageName);
                }
            }
        } else {
            launchMainActivity();
            finish();
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is set on each MainActivity start here, and every caller finishes this activity
        // afterwards.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Hands the shortcut's intent and user id to MainActivity.
    private void launchMainWithIntent(Intent launchIntent, int userId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_shortcut", true);
        intent.putExtra(Intent.EXTRA_INTENT, launchIntent);
        // The user id travels under the EXTRA_CC key.
        intent.putExtra(Intent.EXTRA_CC, userId);
        startActivity(intent);
        finish();
    }

    private void scheduleLaunch() {
        // A load time of 0, or a disabled scene, means launching after a fixed 1000 ms with no
        // progress bar and no ad; otherwise the progress animation runs, and its end may show the
        // ad.
        if (FeatureFlags.getShortcutAdLoadTime() == 0 ||
                !AdManager.getInstance().isPlacementEnabled(AdConfig.AdScenes.SHORTCUT_INSERT_SCENE)) {
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchVirtualApp(userId, packageName);
                }
            }, 1000L);
        } else {
            startProgressAnimation();
        }
    }

    private void showAdOrLaunch() {
        // A false result from showAd (no ad shown) launches right away; a true result leaves the
        // launch to onResume.
        if (AdManager.getInstance().showAd(this, AdConfig.AdScenes.SHORTCUT_INSERT_SCENE)) {
            adState = AdState.AD_SHOW;
            adShown = true;
        } else {
            launchVirtualApp(userId, packageName);
        }
    }

    private void startProgressAnimation() {
        animationStartMillis = System.currentTimeMillis();
        // loadingBar is null when showLoadingView returned early, so there is nothing to animate
        // and the flow falls back to MainActivity.
        if (loadingBar == null) {
            Logger.d(TAG,
                    new Object[]{"mLoading is empty"});
            launchMainActivity();
            finish();
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);
        // The bar's maximum of 500 matches the animator's end value, so progress maps one to one.
        loadingBar.setMax(500);

        long limit;
        // The configured load time is in seconds with a floor of 2 s; for example, 1 gives 2000 ms
        // and 5 gives 5000 ms. Zero never reaches here because scheduleLaunch filters it.
        if (FeatureFlags.getShortcutAdLoadTime() < 2) {
            limit = 2000;
        } else {
            limit = FeatureFlags.getShortcutAdLoadTime() * 1000L;
        }
        progressAnimator = ValueAnimator.ofInt(0, 500);

        boolean ready = AdManager.getInstance().hasAvailableAd(AdConfig.AdScenes.SHORTCUT_INSERT_SCENE);
        // If an ad is already available, the duration is a fixed 2000 ms whatever the configured
        // limit.
        if (ready) {
            progressAnimator.setDuration(2000);
        } else {
            progressAnimator.setDuration(limit);
        }

        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (Integer) animation.getAnimatedValue();
                loadingBar.setProgress(progress);
                // Speed up the remaining progress once an ad has loaded.
                if (adLoaded && System.currentTimeMillis() - animationStartMillis > 1500) {
                    // Checked on every frame, so once an ad has loaded and 1500 ms have passed,
                    // each update sets the duration to 500 ms.
                    progressAnimator.setDuration(500);
                }
            }
        });

        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The animation's end is the only path from the progress bar to showing the ad or
                // launching the app.
                showAdOrLaunch();
            }
        });

        progressAnimator.start();

        loadingBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingBar.invalidate();
            }
        }, 200);
    }

    private void launchVirtualApp(int userId, String packageName) {
        // Set before the launch, so onPause finishes this activity when the launched app covers
        // it.
        adState = AdState.VAPP_START;
        AdManager.getInstance().setLaunchedApp(packageName, AdManager.LAUNCH_VIA_SHORTCUT);

        // The web package opens its own activity with the stored alias and returns before
        // incrementEnterAppCount.
        if (TextUtils.equals(packageName, "webxxx.com.whatsapp")) {
            FirebaseStatistics.getInstance()
                    .sendEventWithValue("web_start", "from", "from_shortcut");
            BaseWhatsActivity.launchWhatsActivity(this, userId, "from_shortcut", appAlias);
            return;
        } else {
            try {
                // The third argument is false only for packages listed in fallbackPackages.
                boolean result = com.elrozo.virtual.client.manager.ActivityManagerClient.get()
                        .launchApp(userId, packageName,
                        !VirtualAppManager.fallbackPackages.contains(packageName));

                // Only the launch statistics depend on plugin need and process bitness; the launch
                // result is handled the same way in every case.
                if (VirtualCore.get().needs32BitPlugin(packageName)) {
                    String resultStr = result ? "32bit_plugin_launch_success" : "32bit_plugin_launch_failure";
                    FirebaseStatistics.getInstance()
                            .sendEventWithValue("32bit_plugin_launch", "launch", resultStr);
                    FirebaseStatistics.getInstance()
                            .sendEventWithValue("launch_32bit_plugin", "package_name", packageName);
                } else {
                    if (android.os.Process.is64Bit()) {
                        FirebaseStatistics.getInstance()
                                .sendEventWithValue("launch_64bit", "package_name", packageName);
                    } else {
                        FirebaseStatistics.getInstance()
                                .sendEventWithValue("launch_32bit", "package_name", packageName);
                    }
                }

                // A failed or thrown launch opens MainActivity and skips onVirtualAppLaunched.
                if (!result) {
                    launchMainActivity();
                    finish();
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                launchMainActivity();
                finish();
                return;
            }
        }

        // Counted only after a successful launch of a package other than the web entry.
        FeatureFlags.incrementEnterAppCount();
    }
}
