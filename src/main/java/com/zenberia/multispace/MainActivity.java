/*
 * Runs the home screen of cloned apps. Entry is gated on a splash-init flag, and views are built
 * through MainPageController. Full setup then waits for ads to be ready and for the permission
 * flow in BasePermissionActivity to reach onPermissionsGranted. A grid tap launches a cloned app
 * through VStartLoadingActivity, installs or updates it first through VirtualAppManager, or shows
 * the WhatsWeb or 32-bit plugin dialog instead, while itemClickLocked blocks further taps until
 * that path ends. Drag, long-press, rename and delete actions change the list held by
 * VaPackageManager, which reports back through onAppsChanged to refill the DragAppAdapter.
 */
package com.zenberia.multispace;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import co.melvono.whats.base.BaseActivity;
import co.melvono.whats.webview.WebViewDataCleaner;
import co.melvono.whats.web.BaseWhatsActivity;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.listener.AdLoadedListener;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.apps.UserIdAllocator;
import com.zenberia.multispace.apps.VaPackageManager;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.base.BasePermissionActivity;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.feedback.FeedbackActivity;
import com.zenberia.multispace.stats.StatsInitializer;
import com.zenberia.multispace.ui.activity.AddAppActivity;
import com.zenberia.multispace.ui.activity.WebActivity;
import com.zenberia.multispace.ui.adapter.DragAppAdapter;
import com.zenberia.multispace.ui.dialog.AgreementDialog;
import com.zenberia.multispace.ui.dialog.DeleteAppDialog;
import com.zenberia.multispace.ui.dialog.Install32BitPluginDialog;
import com.zenberia.multispace.ui.dialog.RenameAppDialog;
import com.zenberia.multispace.ui.dialog.WhatsWebTipsDialog;
import com.zenberia.multispace.ui.widget.DragGridView;
import com.zenberia.multispace.ui.widget.FlagPopupWindow;
import com.zenberia.multispace.ui.widget.MainMenuView;
import com.zenberia.multispace.util.BitmapUtils;
import com.zenberia.multispace.util.MarketUtil;
import com.zenberia.multispace.util.ShortcutUtils;
import com.zenberia.multispace.util.TelegramUtil;
import com.zenberia.multispace.va.VStartLoadingActivity;
import com.zenberia.multispace.va.VirtualAppManager;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.stub.HiddenForeNotification;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.LogUtils.Logger;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.device.analytics.StatisticsHelper;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.util.List;

/**
 * Home screen listing the cloned apps.
 * View references are held by MainPageController.
 */
public class  MainActivity extends BasePermissionActivity implements VaPackageManager.Listener, FlagPopupWindow.FlagPopupListener, MainMenuView.MenuListener, AdLoadedListener {

    /**
     * Intent extra read by showLaunchAd: when it is true the launch ad is skipped, and when it is
     * absent or false the ad is requested.
     */
    public static final String KEY_FIRST_INIT = "key_first_init";
    /**
     * Delay in milliseconds before initAdsAndLoad runs its deferred ad initialisation, used only
     * when AdManager reports ads are not ready yet.
     */
    private static final int ADS_DELAY_MS = 400;
    /**
     * Inclusive upper bound used by isValidAlias: a 20-character alias passes, a 21-character one
     * is rejected with a toast.
     */
    private static final int MAX_ALIAS_LENGTH = 20;
    public static final String TAG = "MainActivity";

    // controller for the page's views
    private MainPageController presenter;
    // adapter
    private DragAppAdapter appAdapter;
    // popup
    private PopupWindow menuPopup;
    // flags
    private boolean itemClickLocked = false;
    /**
     * Set true only once loadAppList has pushed a list to the adapter, either directly or after
     * the background preload; onPause refreshes VaPackageManager items only after that point.
     */
    private boolean showingAppList = false;
    /**
     * Guards the one-time setup in onPermissionsGranted.
     */
    private boolean setupDone = false;
    private boolean skipRefresh = false;
    /**
     * Set by reOrderItems during a drag and cleared at both its start and stop, so onStopMove
     * persists the order only when at least one swap actually happened.
     */
    private boolean dragChanged = false;

    // WhatsWeb dialog
    private WhatsWebTipsDialog whatsWebDialog;
    /**
     * Item the WhatsWeb dialog was last shown for; the dialog's callbacks are created once, so
     * onCancel reads this field to launch the current item rather than the first one.
     */
    private AppItemModel pendingItem;
    /**
     * Created lazily by showInstallGuide and reused on later calls, keeping the same click and key
     * listeners.
     */
    private AgreementDialog agreementDialog;
    private boolean agreementShown = false;
    /**
     * Latches true after any fallback ad loads in onAdLoaded.
     */
    private boolean fallbackAdShown = false;

    // 32bit plugin dialog
    private Install32BitPluginDialog plugin32Dialog;

    // ===== lifecycle =====
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkHostSupported calls finish() and returns false when splash init is not done;
        // finish() inside onCreate makes the system go straight to onDestroy without onResume, so
        // presenter stays null and onDestroy skips it.
        if (!checkHostSupported()) return;

        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Created only after setContentView so the controller can bind the inflated views;
        // savedInstanceState is passed through to bindViews.
        presenter = new MainPageController(this);
        presenter.bindViews(savedInstanceState);

        // Registers for onAdLoaded callbacks; the matching removeListener call is in onDestroy.
        AdManager.getInstance().setCurrentActivity(this);
        AdManager.getInstance().addListener(this);

        // If ads are not ready yet, the delayed task in initAdsAndLoad calls onAdsReady
        // instead.
        if (AdManager.getInstance().isAdsReady()) {
            onAdsReady();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onAddTipClicked();
        // Static flag on AdManager that is true while this screen is resumed and cleared again in
        // onPause.
        AdManager.isMainResumed = true;
        // refreshHome clears any stale loading state and click lock from an earlier tap, then
        // handles a pending shortcut intent before ads are set up.
        refreshHome();
        initAdsAndLoad();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onMenuTipClicked();
        AdManager.isMainResumed = false;
        // Before the list is first shown there is nothing to refresh, so the pause returns early.
        if (!showingAppList) return;
        VaPackageManager.getInstance().refreshAppItems();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (appAdapter != null) {
            // Re-pushes the current visible list to pick up changes made while stopped; appAdapter
            // stays null until setupGrid has run in onPermissionsGranted.
            onAppsChanged(VaPackageManager.getInstance().getVisibleAppItems());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addListener done in loadAppList so VaPackageManager stops calling
        // onAppsChanged on this instance.
        VaPackageManager.getInstance().removeListener(this);
        // Resets the in-memory flag that showInstallGuide sets when the agreement dialog appears.
        FeatureFlags.setInMemoryFlag(false);
        if (presenter != null) {
            presenter.destroy();
            // With presenter null, isActivityAlive returns false, so install callbacks, delayed
            // tasks and dialog callbacks that arrive later return without touching views.
            presenter = null;
        }
        // Releases both placements loaded in setupAdCallbacks, the banner and the native scene.
        AdManager.getInstance().releasePlacement(this,
                AdConfig.AdScenes.MAIN_BANNER_SCENE, AdConfig.AdFormat.BANNER);
        AdManager.getInstance().releasePlacement(this,
                AdConfig.AdScenes.MAIN_NATIVE_SCENE, AdConfig.AdFormat.NATIVE);
        AdManager.getInstance().removeListener(this);
    }

    // ===== key / intent =====
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the launcher and closes this screen; an exception from
        // startActivity is caught so finish() still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back handling so the activity always finishes here.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("MainActivity", "onNewIntent " + intent);
        // Store the new intent so getIntent() in handleShortcutIntent and showInstallGuideIfNeeded
        // sees its shortcut extras.
        setIntent(intent);
        // Re-enters the permission flow; after the first full setup onPermissionsGranted returns
        // at once, so a new intent mainly matters for shortcut handling on resume.
        checkPermissions(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ===== init pipeline (triggered from BasePermissionActivity) =====

    @Override
    public void onPermissionsGranted() {
        // Runs the setup once per instance, since checkPermissions is reached from both onAdsReady
        // and onNewIntent. setupGrid must come before loadAppList because onAppsChanged ignores
        // lists while appAdapter is null.
        if (setupDone) return;
        setupGrid();
        loadAppList();
        initStatistics();
        showLaunchAd();
        showInstallGuideIfNeeded();
        setupDone = true;
    }

    private void initStatistics() {
        StatsInitializer.getInstance().init();
    }

    private void showLaunchAd() {
        Intent intent = getIntent();
        // A null intent counts as not first init, so the launch ad is still requested.
        boolean isFirstInit = intent != null && intent.getBooleanExtra(KEY_FIRST_INIT, false);
        if (isFirstInit) return;
        AdManager.getInstance().showLaunchAd(this);
    }

    /**
     * Called on every refreshHome. A shortcut intent carries the target app in EXTRA_INTENT and
     * the virtual user id in EXTRA_CC, which defaults to 0.
     */
    private void handleShortcutIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        try {
            if (intent.getBooleanExtra("from_shortcut", false)) {
                Intent shortcutIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // The app opens only if the virtual core has its package installed; otherwise the
                // extra is just cleared.
                if (shortcutIntent != null &&
                        VirtualCore.get().isAppInstalled(shortcutIntent.getPackage())) {
                    PackageInfo pkgInfo = MultiSpaceApplication.getInstance()
                            .getPackageManager().getPackageInfo(shortcutIntent.getPackage(), 0);
                    // The lock is set before opening; launchAppItem clears it on every branch, and
                    // installAndOpen clears it on failure.
                    itemClickLocked = true;
                    int userId = intent.getIntExtra(Intent.EXTRA_CC, 0);
                    openOrInstallApp(new AppItemModel(pkgInfo, true, userId));
                }
                // from_shortcut is cleared on the stored intent so the next resume does not open
                // the same app again; exceptions such as a missing package from getPackageInfo are
                // only printed.
                intent.putExtra("from_shortcut", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAddAppPage() {
        // Opens AddAppActivity in its TYPE_CLONE mode.
        AddAppActivity.start(this, AddAppActivity.TYPE_CLONE);
    }

    /**
     * Shared by install success and failure from the grid click, so the click lock is released on
     * either outcome.
     */
    private void onInstallFinished() {
        if (!isActivityAlive()) return;
        itemClickLocked = false;
        presenter.hideLoading();
    }

    private void setupAdCallbacks() {
        // setupAdCallbacks runs on every resume when ads are ready, so the current activity is set
        // again before both placements load.
        AdManager.getInstance().setCurrentActivity(this);
        AdManager.getInstance().loadNativeAd(this, AdConfig.AdScenes.MAIN_NATIVE_SCENE);
        AdManager.getInstance().loadMainBanner(this, AdConfig.AdScenes.MAIN_BANNER_SCENE);
    }

    private void refreshHome() {
        // skipRefresh is never set in the shown code, so it stays false and this reset branch runs
        // on each call.
        if (!skipRefresh) {
            itemClickLocked = false;
            presenter.hideLoading();
            presenter.onOpenTipsHidden();
        }
        handleShortcutIntent();
    }

    private void initAds() {
        Logger.log(TAG, "initAds start");
        // begin lets the end log show how many milliseconds AdManager init and placement loading
        // took.
        long begin = System.currentTimeMillis();
        AdManager.getInstance().init(getApplicationContext());
        setupAdCallbacks();
        Logger.log(TAG, "initAds end " + (System.currentTimeMillis() - begin));
    }

    // ===== content setup =====

    private void loadAppList() {
        // The listener is registered before the first list is shown so that any later change
        // reaches onAppsChanged.
        VaPackageManager.getInstance().addListener(this);
        // Fast path: when local apps exist, the visible list is shown at once without the init
        // loading view.
        if (VaPackageManager.getInstance().hasLocalApps()) {
            Logger.log(TAG, "show App List");
            showingAppList = true;
            onAppsChanged(VaPackageManager.getInstance().getVisibleAppItems());
            return;
        }
        presenter.showInitLoading();
        // Otherwise getPreloadedLaunchApps runs off the UI thread, and its result is handed back
        // to the UI thread to update views.
        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<AppItemModel> preloadedApps = VaPackageManager.getInstance().getPreloadedLaunchApps();
                UiHandler.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed while the background work ran.
                        if (!isActivityAlive()) return;
                        Logger.log(TAG, "show App List");
                        showingAppList = true;
                        presenter.hideInitLoading();
                        onAppsChanged(preloadedApps);
                    }
                });
            }
        });
    }

    /**
     * Reached from onCreate when ads are already ready, or from the delayed task in
     * initAdsAndLoad; it ends by starting the permission check that leads to onPermissionsGranted.
     */
    private void onAdsReady() {
        if (!isActivityAlive()) return;
        presenter.hideAdsLoading();
        checkPermissions(false);
    }

    private void setupGrid() {
        // Loading stays shown until refreshHome or onInstallFinished hides it.
        presenter.showLoading();
        appAdapter = new DragAppAdapter(this);
        // The adapter and both listener fields are handed to the controller, which wires them to
        // the grid.
        presenter.setupGrid(appAdapter, dragListener, itemClickListener);
    }

    private void showInstallGuideIfNeeded() {
        Intent intent = getIntent();
        boolean fromShortcut = intent.getBooleanExtra("from_shortcut", false);
        // When the activity was opened from a shortcut, the install guide is not shown.
        if (fromShortcut) return;
        showInstallGuide();
    }

    private void showInstallGuide() {
        // On API 23 and above the agreement dialog never appears. Below that it appears only on
        // the first open, tracked through isFirstOpenShowGuide and markFirstOpenShowGuide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            presenter.onTipsDismissed();
        } else if (!FeatureFlags.isFirstOpenShowGuide()) {
            FeatureFlags.markFirstOpenShowGuide();
            // Main content is hidden while the dialog is up; both the confirm button and the back
            // key make it visible again.
            presenter.setMainContentVisibility(View.GONE);
            if (agreementDialog == null) {
                agreementDialog = new AgreementDialog(this);
                agreementDialog.setKnowClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.setMainContentVisibility(View.VISIBLE);
                        agreementDialog.dismiss();
                        presenter.onTipsDismissed();
                    }
                });
                agreementDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                            presenter.setMainContentVisibility(View.VISIBLE);
                            presenter.onTipsDismissed();
                        }
                        // Returning false lets the dialog go on with its own back handling after
                        // the content is restored.
                        return false;
                    }
                });
            }
            if (!agreementDialog.isShowing()) {
                agreementDialog.show();
            }
            agreementShown = true;
            // In-memory flag set while the agreement is shown; onDestroy resets it to false.
            FeatureFlags.setInMemoryFlag(true);
        }
    }

    // ===== listeners =====

    /** Handles a home page action by its id. */
    public void handleMainMenuItem(int action) {
        // Zero and negative ids are ignored before the switch.
        if (action <= 0) return;
        switch (action) {
            case MainPageController.TAG_ADD:
                StatisticsHelper.getInstance().sendNormalStatistics("main_click",
                        "add_item_click", false);
                openAddAppPage();
                break;
            case 1:
                StatisticsHelper.getInstance().sendNormalStatistics("MENU",
                        "menu_click", false);
                showMenuPopup();
                break;
            case MainPageController.TAG_TELEGRAM:
                FirebaseStatistics.getInstance().sendEvent("home_telegram_click");
                TelegramUtil.openTelegram();
                break;
            case MainPageController.TAG_MENU:
                showMenuPopup();
                break;
        }
    }

    private void showMenuPopup() {
        // Built once: the focusable PopupWindow with outside touch enabled closes when the user
        // taps outside it.
        if (menuPopup == null) {
            MainMenuView popupView = new MainMenuView(this);
            popupView.setListener(this);
            menuPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            menuPopup.setOutsideTouchable(true);
        }
        // Prevents showing the same popup twice while it is already open.
        if (menuPopup.isShowing()) return;
        menuPopup.showAsDropDown(findViewById(R.id.iv_menu));
    }

    private void showWhatsWebDialog(AppItemModel model) {
        // Stored before anything else so onCancel launches this item even though the dialog and
        // its callbacks may have been created for an earlier one.
        pendingItem = model;
        if (whatsWebDialog == null) {
            whatsWebDialog = new WhatsWebTipsDialog(this);
            whatsWebDialog.setListener(new WhatsWebTipsDialog.TipsCallback() {
                @Override
                public void onConfirm() {
                    // Adds a WhatsWeb item with the next free user id only if no item in the
                    // adapter is already marked isWhatsWeb, so repeated confirms never create a
                    // second one.
                    if (appAdapter != null) {
                        boolean exists = false;
                        for (AppItemModel item : appAdapter.getItems()) {
                            if (item.isWhatsWeb) { exists = true; break; }
                        }
                        if (!exists) {
                            AppItemModel whatsWebModel = new AppItemModel("webxxx.com.whatsapp", true, UserIdAllocator.getInstance().nextFreeUserId());
                            whatsWebModel.isWhatsWeb = true;
                            VaPackageManager.getInstance().addAppItem(whatsWebModel);
                        }
                    }
                    whatsWebDialog.dismiss();
                    FirebaseStatistics.getInstance().sendEventWithValue("web_vaopen_dialog_click", "action", "confirm");
                }
                @Override
                public void onNotRemind() {
                    // Stores the not-remind choice in SharedPrefs under
                    // KEY_WHATS_WEB_DIALOG_NOT_REMIND.
                    SharedPrefs.putBoolean(FeatureFlags.KEY_WHATS_WEB_DIALOG_NOT_REMIND, true);
                    Toast.makeText(AppContext.getContext(), getString(R.string.whats_web_dialog_not_remind), Toast.LENGTH_SHORT).show();
                    whatsWebDialog.dismiss();
                    FirebaseStatistics.getInstance().sendEventWithValue("web_vaopen_dialog_click", "action", "ignore");
                }
                @Override
                public void onCancel() {
                    whatsWebDialog.dismiss();
                    FirebaseStatistics.getInstance().sendEventWithValue("web_vaopen_dialog_click", "action", "cancel");
                    // Cancel still opens the tapped app normally, with an empty alias.
                    if (pendingItem != null) {
                        VStartLoadingActivity.launch(pendingItem.userId, pendingItem.pkgName, "");
                    }
                }
            });
        }
        // The icon is updated before the alive check, so the reused dialog shows the current
        // item's logo.
        whatsWebDialog.setIcon(model.getLogoDrawable());
        if (!isActivityAlive()) return;
        // Records the time of this showing under KEY_LAST_WHATS_WEB_DIALOG_SHOW just before the
        // dialog appears.
        SharedPrefs.putLong(FeatureFlags.KEY_LAST_WHATS_WEB_DIALOG_SHOW, System.currentTimeMillis());
        whatsWebDialog.show();
        FirebaseStatistics.getInstance().sendEvent("web_vaopen_dialog_show");
    }

    private void openOrInstallApp(AppItemModel model) {
        presenter.onInitFinished();
        // An available update routes to installAndOpen, which installs and then calls
        // launchAppItem; otherwise the app launches directly.
        if (VirtualAppManager.getInstance().isUpdateAvailable(model.pkgName, model.userId)) {
            // update available — install then open
            StatisticsHelper.getInstance().sendNormalStatistics("main_click",
                    "app_item_update", false);
            installAndOpen(model);
        } else {
            launchAppItem(model);
        }
    }

    private void show32BitDialog(final String appName, final String packageName) {
        // Built once and reused; both listeners read the app name from the dialog itself, so they
        // report whatever setAppName stored last.
        if (plugin32Dialog == null) {
            plugin32Dialog = new Install32BitPluginDialog(this);
            plugin32Dialog.setCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (plugin32Dialog != null && plugin32Dialog.isShowing()) {
                        FirebaseStatistics.getInstance().sendEventWithValue("32bit_plugin_dialog_close", "package_name", plugin32Dialog.getAppName());
                        plugin32Dialog.dismiss();
                    }
                }
            });
            plugin32Dialog.setInstallClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (plugin32Dialog != null && plugin32Dialog.isShowing()) {
                        FirebaseStatistics.getInstance().sendEventWithValue("32bit_plugin_dialog_click_install", "package_name", plugin32Dialog.getAppName());
                        plugin32Dialog.dismiss();
                    }
                    // The market page for ADDON_PACKAGE_ARM32 opens even if the dialog was no
                    // longer showing when tapped.
                    MarketUtil.openMarket(MainActivity.this, com.elrozo.virtual.VirtualConstants.ADDON_PACKAGE_ARM32, "");
                }
            });
        }

        // setAppName receives the package name, which the close and install events report through
        // getAppName.
        plugin32Dialog.setAppName(packageName);
        plugin32Dialog.setDescription(appName);

        // The dialog fields are updated before the alive check; only the show event and show() are
        // skipped for a closing activity.
        if (!isActivityAlive()) return;
        FirebaseStatistics.getInstance().sendEventWithValue("32bit_plugin_dialog_show", "package_name", packageName);
        plugin32Dialog.show();
    }

    private void launchAppItem(AppItemModel model) {
        // A null model only releases the click lock, so the grid accepts taps again.
        if (model == null) { itemClickLocked = false; return; }
        // When needsPluginInstall returns true, the 32-bit plugin dialog shows instead of starting the app.
        if (VirtualAppManager.getInstance().needsPluginInstall(model.getPackageName())) {
            show32BitDialog(model.appName, model.pkgName);
            itemClickLocked = false;
        } else if (WhatsWebTipsDialog.shouldShow(model)) {
            showWhatsWebDialog(model);
            itemClickLocked = false;
        } else {
            // A normal launch passes an empty alias, unlike WhatsWeb items, which are launched
            // with their alias.
            VStartLoadingActivity.launch(model.userId, model.pkgName, "");
            itemClickLocked = false;
        }
    }

    // ===== item click listener =====

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While locked, taps are dropped, so a second tap cannot start another launch or
            // install.
            if (itemClickLocked) return;
            AppItemModel model = (AppItemModel) parent.getAdapter().getItem(position);
            Object tag = view.getTag(R.id.plus_sign_tag);
            // Compared by reference, which matches a tag set from autoboxed true or Boolean.TRUE,
            // since both give the cached instance.
            if (tag == Boolean.TRUE) {
                StatisticsHelper.getInstance().sendNormalStatistics("main_click",
                        "add_item_click", false);
                openAddAppPage();
                return;
            }
            itemClickLocked = true;
            // WhatsWeb items launch directly with their alias and skip the install check.
            if (model.isWhatsWeb) {
                FirebaseStatistics.getInstance().sendEventWithValue("web_start", "from", "from_main");
                VStartLoadingActivity.launch(model.userId, model.pkgName, model.alias);
                itemClickLocked = false;
            } else {
                // The installed check is per virtual user id, so a clone under another user id may
                // still need installing.
                if (VirtualCore.get().isAppInstalledAsUser(model.userId, model.getPackageName())) {
                    StatisticsHelper.getInstance().sendNormalStatistics("main_click",
                            "app_item_click", false);
                    openOrInstallApp(model);
                } else {
                    // On the install path the lock stays set until onInstallFinished runs, on success
                    // or failure alike.
                    presenter.showInstalling(model.getAppName());
                    VirtualAppManager.getInstance().installModel(model, new VirtualAppManager.InstallCallback() {
                        @Override
                        public void onSuccess() { onInstallFinished(); }
                        @Override
                        public void onFailed() { onInstallFinished(); }
                    });
                }
            }
        }
    };

    // ===== drag listener =====

    private DragGridView.DragMoveListener dragListener = new DragGridView.DragMoveListener() {
        @Override
        public void onStartMove(View view) {
            // dragChanged is reset so only swaps made during this drag count.
            presenter.hideOpenTips();
            dragChanged = false;
            Logger.log(TAG, "DragGridMoveListener onStartMove");
        }

        @Override
        public void onStopMove(View view) {
            Logger.log(TAG, "DragGridMoveListener onStopMove");
            // Re-pushes the list so the adapter shows the order swapped in VaPackageManager, then
            // refreshes its items only if a swap occurred.
            onAppsChanged(VaPackageManager.getInstance().getVisibleAppItems());
            if (dragChanged)  VaPackageManager.getInstance().refreshAppItems();
            dragChanged = false;
        }

        @Override
        public void onLongClick(View view, int pos, int x, int y) {
            // Passing this as FlagPopupListener routes the popup's actions to onDeleteRequested,
            // onRenameRequested and onCreateShortcutRequested.
            presenter.showFlagPopup(view, x, y, pos, MainActivity.this);
            Logger.log(TAG, "DragGridMoveListener onLongClick");
        }

        @Override
        public void reOrderItems(int from, int to) {
            dragChanged = true;
            Logger.log(TAG, "DragGridMoveListener reOrderItems oldPos " + from + " newPos " + to);
            // Only the VaPackageManager list is swapped here; the adapter is refilled in
            // onStopMove.
            VaPackageManager.getInstance().swapAppItems(from, to);
        }

        @Override
        public boolean canDrag(int position) {
            // isAddSlot is true for the add tile and out-of-range positions, which cannot be dragged.
            return !VaPackageManager.getInstance().isAddSlot(position);
        }

        @Override
        public void onForceStop() {
            Logger.log(TAG, "DragGridMoveListener onForceStop");
        }
    };

    // ===== delete / rename listener =====

    @Override
    public void onDeleteRequested(final int pos) {
        presenter.hideOpenTips();
        final DeleteAppDialog dialog = new DeleteAppDialog(this);
        // The model is read when the dialog opens and captured, so confirm deletes that item; pos
        // is passed on only for logging.
        final AppItemModel model = VaPackageManager.getInstance().getAppItem(pos);
        dialog.setListener(new DeleteAppDialog.DeleteCallback() {
            @Override
            public void onConfirm() {
                if (!isActivityAlive()) return;
                dialog.dismiss();
                deleteAppItem(pos, model);
            }

            @Override
            public void onCancel() {
                if (!isActivityAlive()) return;
                dialog.dismiss();
            }
        });
        if (!isActivityAlive()) return;
        dialog.show();
        StatisticsHelper.getInstance().sendNormalStatistics("app_item_menu",
                "app_menu_delete_warm_show", false);
    }

    private void deleteAppItem(final int pos, final AppItemModel model) {
        // Shows the toast, removes the launcher shortcut and uninstalls the clone; WhatsWeb items
        // also get web data cleanup.
        StatisticsHelper.getInstance().sendNormalStatistics("app_item_menu",
                "app_menu_delete_warm_confirm", false);
        Logger.log(TAG, "DragGridMoveListener onDelete pos " + pos);
        if (model != null) {
            Toast.makeText(MainActivity.this, String.format(getString(R.string.app_deleted), model.getAlias()), Toast.LENGTH_SHORT).show();
            // The shortcut listener returns the icon unchanged and uses the alias as the shortcut
            // name.
            VirtualCore.get().removeShortcut(model.userId, model.getPackageName(), null, new VirtualCore.OnEmitShortcutListener() {
                @Override
                public Bitmap getIcon(Bitmap bitmap) {
                    return bitmap;
                }

                @Override
                public String getName(String title) {
                    return model.getAlias();
                }
            });
            VaPackageManager.getInstance().uninstallApp(model);
            if (model.isWhatsWeb) {
                // Below API 28 the whole WebView cache is cleared; from API 28 only the data for
                // this user id is cleared.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    WebViewDataCleaner.clearWebViewCaches(AppContext.getContext());
                } else {
                    WebViewDataCleaner.clearWhatsAppClones(AppContext.getContext(), model.userId);
                }
                // Broadcasts a close request for activities running under this item's user id.
                AppContext.getContext().sendBroadcast(BaseActivity.createCloseActivityIntent(model.getUserId()));
            }
        }
    }

    @Override
    public void onRenameRequested(final int pos) {
        StatisticsHelper.getInstance().sendNormalStatistics("app_item_menu",
                "app_menu_rename_click", false);
        presenter.hideOpenTips();

        final RenameAppDialog dialog = new RenameAppDialog(this);
        // The dialog is pre-filled with the current alias.
        dialog.setName(VaPackageManager.getInstance().getAppItem(pos).getAlias());
        dialog.setListener(new RenameAppDialog.RenameCallback() {
            @Override
            public void onConfirm(String newAlias) {
                if (!isActivityAlive()) return;
                // isValidAlias shows its own toast and leaves the dialog open on rejection;
                // confirming the unchanged name counts as a duplicate, since the item's own alias
                // is in the visible list.
                if (!isValidAlias(newAlias)) return;
                AppItemModel updatedModel = VaPackageManager.getInstance().renameAppItem(pos, newAlias);
                // updateShortcut reads the alias from the returned model, not from newAlias.
                updateShortcut(updatedModel);
                dialog.dismiss();
            }

            @Override
            public void onClose() {
                if (!isActivityAlive()) return;
                dialog.dismiss();
            }
        });
        if (!isActivityAlive()) return;
        dialog.show();
    }

    private void updateShortcut(final AppItemModel model) {
        // The alias is captured once, so the shortcut name matches the model as it was when the
        // call started.
        final String alias = model.alias;
        VirtualCore.get().updateShortcut(model.userId, model.getPackageName(), null, new VirtualCore.OnEmitShortcutListener() {
            @Override
            public Bitmap getIcon(Bitmap bitmap) {
                // Icons of 1 MiB or more are compressed; for example a 512x512 ARGB_8888 bitmap is
                // 512*512*4 = 1,048,576 bytes and gets compressed, while 511x512 is 1,046,528
                // bytes and is kept.
                return bitmap.getByteCount() >= 1024 * 1024 ? BitmapUtils.compressBitmap(bitmap) : bitmap;
            }

            @Override
            public String getName(String s) { return alias; }
        });
    }

    @Override
    public void onCreateShortcutRequested(final int pos) {
        presenter.hideOpenTips();
        Logger.log(TAG, "DragGridMoveListener onCreateShortcut pos " + pos);

        final AppItemModel item = VaPackageManager.getInstance().getAppItem(pos);
        // A position with no item ends the request before any stats or shortcut work.
        if (item == null) return;

        if (item.isWhatsWeb) {
            // WhatsWeb shortcut doesn't require app install
            createShortcut(item);
        } else {
            if (!VirtualCore.get().isAppInstalled(item.getPackageName())) {
                presenter.showInstalling(item.getAppName());
                // installApk is called with false for a first install here and with true for the
                // update below; on success the item is marked installed and added before the
                // shortcut is created.
                VirtualAppManager.getInstance().installApk(item.getSourceDir(), false, new VirtualAppManager.InstallCallback() {
                    @Override
                    public void onSuccess() {
                        if (!isActivityAlive()) return;
                        FirebaseStatistics.getInstance().sendEventWithValue("install_vapp",
                                "package_name", item.getStatisPkgName());
                        presenter.hideLoading();
                        item.installed = true;
                        VaPackageManager.getInstance().addAppItem(item);
                        createShortcut(item);
                    }

                    @Override
                    public void onFailed() {
                        if (!isActivityAlive()) return;
                        presenter.hideLoading();
                        Toast.makeText(MainActivity.this, String.format(getString(R.string.app_install_failed), item.getAppName()), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (VirtualAppManager.getInstance().isUpdateAvailable(item.getPackageName(), item.userId)) {
                presenter.showUpdating(item.getAppName());
                VirtualAppManager.getInstance().installApk(item.getSourceDir(), true, new VirtualAppManager.InstallCallback() {
                    @Override
                    public void onSuccess() {
                        if (!isActivityAlive()) return;
                        presenter.hideLoading();
                        StatisticsHelper.getInstance().sendNormalStatistics("main_click",
                                "app_item_update", false);
                        createShortcut(item);
                    }

                    @Override
                    public void onFailed() {
                        if (!isActivityAlive()) return;
                        presenter.hideLoading();
                        Toast.makeText(MainActivity.this, String.format(getString(R.string.app_install_failed), item.getAppName()), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                createShortcut(item);
            }
        }
        // Sent as soon as the request is handled, before any async install finishes and even if it
        // later fails.
        FirebaseStatistics.getInstance().sendEventWithValue("create_shortcut",
                "package_name", item.getStatisPkgName());
    }

    private void createShortcut(AppItemModel model) {
        // The alias, not the app name, becomes the shortcut title on both paths.
        final String title = model.alias;
        if (model.isWhatsWeb) {
            Intent intent = BaseWhatsActivity.buildWhatsIntent(AppContext.getContext(), model.getPackageName(), model.getUserId(), title);
            // A null intent returns before the success toast; below API 23 a WhatsWeb item gets no
            // shortcut, yet the success toast still shows.
            if (intent == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ShortcutUtils.createShortcut(intent, null, title, model);
            }
        } else {
            VirtualCore.get().createShortcut(model.userId, model.getPackageName(), null, new VirtualCore.OnEmitShortcutListener() {
                @Override
                public Bitmap getIcon(Bitmap bitmap) {
                    // Same 1 MiB threshold as in updateShortcut: 1024 * 1024 = 1,048,576 bytes.
                    return bitmap.getByteCount() >= 1024 * 1024 ? BitmapUtils.compressBitmap(bitmap) : bitmap;
                }

                @Override
                public String getName(String s) { return title; }
            });
        }
        Toast.makeText(this, getString(R.string.create_short_cut_success), Toast.LENGTH_SHORT).show();
    }

    // ===== VaPackageManager.Listener =====

    @Override
    public void onAppsChanged(List<AppItemModel> itemModels) {
        // Lists that arrive before setupGrid or after the activity closes are dropped; the next
        // onRestart or loadAppList pushes them again.
        if (!isActivityAlive()) return;
        if (appAdapter == null) return;
        appAdapter.setItems(itemModels);
        presenter.onDataChanged();
    }

    @Override
    public void onPackageChanged(String packageName) {}

    @Override
    public void onDataChanged() {}

    @Override
    public void onDismiss() {
        // Dismisses the menu popup, if it is showing, when this callback fires.
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
    }

    // ===== MainMenuView.MenuListener =====

    @Override
    public void onMenuItemSelected(int action) {
        // Ids 0 to 3 each log a stat and open a page; any other id only closes the popup.
        switch (action) {
            case 1:
                StatisticsHelper.getInstance().sendNormalStatistics("MENU", "menu_click_five_star", false);
                MarketUtil.openMarket(this, "com.zenberia.multispace.androidx", "google");
                break;
            case 0:
                StatisticsHelper.getInstance().sendNormalStatistics("MENU", "menu_click_feedback", false);
                startActivity(FeedbackActivity.createIntent());
                break;
            case 2:
                StatisticsHelper.getInstance().sendNormalStatistics("MENU", "menu_click_privacy_policy", false);
                startActivity(WebActivity.createIntent("https://legal.example/policy", getResources().getString(R.string.privacy_policy)));
                break;
            case 3:
                StatisticsHelper.getInstance().sendNormalStatistics("MENU", "menu_click_term_of_server", false);
                startActivity(WebActivity.createIntent("https://legal.example/agreement", getResources().getString(R.string.term_of_server)));
                break;
        }
        // The popup closes after every selection, including unknown ids.
        dismissMenuPopup();
    }

    // ===== AdLoadedListener =====

    @Override
    public void onAdLoaded(String placement) {
        // The fallback ad fills adContainer only once; after one success, later loads are
        // ignored.
        if (presenter == null || presenter.adContainer == null || fallbackAdShown) return;
        // The container is made visible before the show call and stays visible even if showing
        // fails.
        presenter.adContainer.setVisibility(View.VISIBLE);
        // The banner placement uses the banner view; every other placement name is shown as a
        // native view.
        if (TextUtils.equals(placement, AdConfig.AdScenes.MAIN_BANNER_SCENE)) {
            AdManager.getInstance().showBannerView(this, placement, presenter.adContainer, new AdManager.ShowCallback() {
                @Override
                public void onSuccess() { fallbackAdShown = true; }
                @Override
                public void onFailed() {}
            });
        } else {
            AdManager.getInstance().showNativeView(this, placement, presenter.adContainer, new AdManager.ShowCallback() {
                @Override
                public void onSuccess() { fallbackAdShown = true; }
                @Override
                public void onFailed() {}
            });
        }
    }

    // ===== helpers =====

    private void dismissMenuPopup() {
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
    }

    private boolean isActivityAlive() {
        // False before onCreate finishes setup, after onDestroy clears presenter, or once the
        // activity is finishing or destroyed.
        return presenter != null && !isFinishing() && !isActivityDestroyed();
    }

    // when the host isn't ready, hands over to the notification screen and closes
    private boolean checkHostSupported() {
        // When splash init is not done, the launch intent from HiddenForeNotification is started
        // if one exists, and this activity finishes either way.
        if (!FeatureFlags.isSplashInitDone()) {
            Intent intent = HiddenForeNotification.getLaunchIntent(this, getPackageName());
            if (intent != null) {
                startActivity(intent);
            }
            finish();
            return false;
        }
        return true;
    }

    private void initAdsAndLoad() {
        // When ads are ready, each resume only reloads the placements.
        if (AdManager.getInstance().isAdsReady()) {
            setupAdCallbacks();
            return;
        }
        // Ad-loading state is shown until onAdsReady hides it after the delay.
        presenter.showAdsLoading();
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have closed during the delay; the next resume posts this again.
                if (!isActivityAlive()) return;
                // initAds, then onAdsReady, then refreshHome: ads must be initialised before the
                // permission flow, and refreshHome runs again because onResume's call came before
                // ads were ready.
                initAds();
                onAdsReady();
                refreshHome();
            }
        }, ADS_DELAY_MS);
    }

    private boolean isValidAlias(String alias) {
        // Checks run in order (empty, too long, duplicate), and each failure shows its own toast.
        if (TextUtils.isEmpty(alias)) {
            Toast.makeText(this, getString(R.string.rename_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (alias.length() > MAX_ALIAS_LENGTH) {
            Toast.makeText(this, getString(R.string.rename_length_limit), Toast.LENGTH_SHORT).show();
            return false;
        }
        boolean duplicate = false;
        // Duplicates are matched with TextUtils.equals, so the check is case-sensitive: "work" is
        // allowed when another item is named "Work".
        for (AppItemModel item : VaPackageManager.getInstance().getVisibleAppItems()) {
            if (TextUtils.equals(item.alias, alias)) { duplicate = true; break; }
        }
        if (duplicate) {
            Toast.makeText(this, getString(R.string.rename_repeated), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void installAndOpen(final AppItemModel model) {
        // Installs with the update flag set; success hides loading and hands off to launchAppItem,
        // which clears the click lock.
        presenter.showUpdating(model.getAppName());
        VirtualAppManager.getInstance().installApk(model.getSourceDir(), true, new VirtualAppManager.InstallCallback() {
            @Override
            public void onSuccess() {
                if (!isActivityAlive()) return;
                presenter.hideLoading();
                launchAppItem(model);
            }

            @Override
            public void onFailed() {
                // A closed activity skips the unlock too, so the lock stays set on that instance.
                if (!isActivityAlive()) return;
                itemClickLocked = false;
                presenter.hideLoading();
                Toast.makeText(MainActivity.this,
                        String.format(getString(R.string.app_install_failed), model.getAppName()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

}
