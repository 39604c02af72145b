/*
 * Runs the splash, AddAppActivity and MainActivity through Robolectric. Each screen is built by
 * hand from the intent the previous one started. Dialogs are found through ShadowDialog, and
 * results are fed back through the activity shadows. Static helpers fake installed apps and
 * all-files access, and they poll the main looper while background loading finishes. The tests
 * share state through FeatureFlags, SharedPrefs-backed flags and singletons such as
 * RemoteConfigManager and AdManager. Later tests therefore set the flags they rely on instead of
 * assuming defaults.
 */
package com.zenberia.multispace.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenberia.multispace.MainActivity;
import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.ui.dialog.PermissionDialog;
import com.zenberia.multispace.ui.dialog.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How a user enters the app: the first run from the splash through the guide and all-files access
 * to AddAppActivity and MainActivity, the refusals, the selection limit and a returning start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class EntryFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a launchable device app and tells the app, as the host's broadcast does. */
    public static void installDeviceApp(Application app, String pkg) {
        // The label is the package name. The app list shows it, and clickApp later matches rows by
        // that label.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        pi.applicationInfo.publicSourceDir = pi.applicationInfo.sourceDir;
        pi.applicationInfo.nonLocalizedLabel = pkg;
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(pi);
        // A launcher activity with a MAIN/LAUNCHER filter makes the package show up in
        // launchable-app queries.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
        // The PACKAGE_ADDED broadcast with a package: URI lets running receivers learn of the new
        // app the way a real install would.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** The user allows all-files access in the system settings. */
    public static void allowAllFilesAccess(Application app) {
        // Adds an external storage dir and sets the MANAGE_EXTERNAL_STORAGE app op to allowed for
        // this app's uid and package.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Runs the main looper (and lets background work finish) until the condition holds. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each of up to 300 rounds advances the main looper clock by 100 ms, about 30 s of looper
        // time in all. It also sleeps 10 ms of real time so background threads can progress. The
        // final check reports whether the condition ended up true, rather than failing here.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app starts that matches, skipping others (such as an ad screen). */
    public static Intent nextStarted(Application app, Predicate<Intent> match) throws InterruptedException {
        // A one-element array lets the lambda hand back the match.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Drains every queued started activity. Non-matching ones, such as an ad screen, are
            // consumed and lost, and the result is null if nothing matches within idleUntil's
            // rounds.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (match.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Predicate<Intent> to(Class<?> cls) {
        // Only explicit intents can match; one with no component never does.
        return intent -> intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * The list may fill after setup. Waiting for an adapter and at least one laid-out row keeps
     * clickApp from searching an empty list.
     */
    private AddAppActivity openAddApp(Intent intent) throws InterruptedException {
        AddAppActivity add = Robolectric.buildActivity(AddAppActivity.class, intent).setup().get();
        RecyclerView list = add.findViewById(R.id.recycler_view);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0));
        return add;
    }

    /**
     * Searches only the rows currently laid out. Matching on pkg + "(" keeps com.example.app1 from
     * hitting a com.example.app10 row. An unlisted package fails the test.
     */
    private static void clickApp(RecyclerView list, String pkg) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_app_name);
            if (name != null && name.getText().toString().startsWith(pkg + "(")) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    @Test
    public void firstRunGoesThroughGuideAndClonesTwoAppsIntoMain() throws Exception {
        installDeviceApp(app, "com.example.notes");
        installDeviceApp(app, "com.example.chat");
        // On a fresh install, the first dialog the splash shows is the privacy guide.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof PrivacyPolicyDialog && guide.isShowing());
        guide.findViewById(R.id.btn_start).performClick();
        // Pressing start records the acceptance in FeatureFlags, and the all-files prompt comes
        // next.
        assertTrue(FeatureFlags.isShowPrivacyPolicy());
        // all-files access: the prompt leads to the settings screen, where the user allows it
        Dialog files = ShadowDialog.getLatestDialog();
        assertTrue(files instanceof PermissionDialog && files.isShowing());
        files.findViewById(R.id.btn_action).performClick();
        // The prompt's button starts the system settings screen for a result. The test grants
        // access and then returns RESULT_OK, as the user would.
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        allowAllFilesAccess(app);
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        // nextStarted skips any other screens started on the way to AddAppActivity.
        Intent addApp = nextStarted(app, to(AddAppActivity.class));
        assertNotNull(addApp);

        AddAppActivity add = openAddApp(addApp);
        RecyclerView list = add.findViewById(R.id.recycler_view);
        clickApp(list, "com.example.notes");
        clickApp(list, "com.example.chat");
        // Cloning the two selected apps must open MainActivity with key_first_init set to true.
        add.findViewById(R.id.btn_clone).performClick();
        Intent main = nextStarted(app, to(MainActivity.class));
        assertNotNull(main);
        assertTrue(main.getBooleanExtra("key_first_init", false));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        GridView grid = home.findViewById(R.id.drag_grid_view);
        // The grid fills in the background, so the test waits until it holds at least the two
        // clones.
        assertTrue(idleUntil(() -> grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() >= 2));
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            listed.add(((AppItemModel) grid.getAdapter().getItem(i)).getPackageName());
        }
        // The list of found packages is the failure message, so a miss shows what the grid held.
        assertTrue(listed.toString(), listed.contains("com.example.notes") && listed.contains("com.example.chat"));
    }

    @Test
    public void refusedNotificationsGoOnButRefusedGuideStaysAndClosedAllFilesPromptEndsTheSplash() {
        // With notifications disabled, the splash first requests POST_NOTIFICATIONS.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // The request is answered as denied, and the flow still goes on to the guide dialog.
        splash.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog guide = ShadowDialog.getLatestDialog();
        // Back does not close the guide, and the acceptance stays unrecorded.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(guide.isShowing());
        assertFalse(FeatureFlags.isShowPrivacyPolicy());
        // The privacy policy link opens WebActivity while the guide stays up.
        guide.findViewById(R.id.tv_privacy_policy).performClick();
        assertTrue(to(WebActivity.class).test(shadowOf(app).getNextStartedActivity()));
        guide.findViewById(R.id.btn_start).performClick();
        // After start, the latest dialog is the all-files prompt. Closing it ends the splash
        // without AddAppActivity ever being started.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        assertTrue(splash.isFinishing());
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(to(AddAppActivity.class).test(next));
        }
    }

    @Test
    public void selectingPastTheLimitShowsItsMessage() throws Exception {
        // Ten apps give more rows than the count in the expected message, which is 9. Clicking
        // stops at the first toast.
        for (int i = 0; i < 10; i++) {
            installDeviceApp(app, "com.example.app" + i);
        }
        // A plain Activity serves as the context for AddAppActivity.start, and the intent it
        // records is then built into the real screen.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AddAppActivity.start(main, AddAppActivity.TYPE_CLONE);
        RecyclerView list = openAddApp(shadowOf(main).getNextStartedActivity()).findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount() && ShadowToast.getTextOfLatestToast() == null; i++) {
            list.getChildAt(i).performClick();
        }
        assertEquals(app.getString(R.string.add_app_count_limit, 9), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningStartOpensMain() throws Exception {
        // With the privacy guide already accepted, the splash goes straight to MainActivity.
        // Reading the extra with a default of true proves it is present and false.
        FeatureFlags.setShowPrivacyPolicy(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = nextStarted(app, to(MainActivity.class));
        assertNotNull(main);
        assertFalse(main.getBooleanExtra("key_first_init", true));
    }

    @Test
    public void returningStartWithAFedSplashTimeShowsTheSplashInsertThenMain() throws Exception {
        // The config is written to remote_config.json in the app's files dir before the fetch, and
        // the test waits until the splash load time of 3 is applied.
        java.io.File config = new java.io.File(app.getFilesDir(), "remote_config.json");
        java.nio.file.Files.write(config.toPath(), ("{\"global_config\":{\"splash_ad_load_time\":3},"
                + "\"ad_scene_main_insert\":{\"is_show\":true,\"priority_v2\":[{\"source\":\"1004\",\"ad_id\":\"main\"}]}}").getBytes("UTF-8"));
        com.zenberia.multispace.config.RemoteConfigManager.getInstance().fetch();
        idleUntil(() -> FeatureFlags.getSplashAdLoadTime() == 3);
        FeatureFlags.setShowPrivacyPolicy(true);
        FeatureFlags.markSplashInit();
        // The flags and granted access put the splash on the returning path. The ready flags stop
        // the AdManager singleton from waiting for SDK init callbacks.
        allowAllFilesAccess(app);
        // The ad SDKs have reported ready: an earlier test's Application can leave the AdManager
        // singleton waiting for init callbacks that Robolectric dropped with its main looper.
        com.zenberia.multispace.ads.AdManager.appLovinReady.set(true);
        com.zenberia.multispace.ads.AdManager.adMobReady.set(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loading view is visible while the splash waits on the insert ad.
        assertEquals(android.view.View.VISIBLE, splash.findViewById(R.id.loading).getVisibility());
        // MainActivity is built from the intent the splash started. A positive last show time for
        // MAIN_INSERT_SCENE shows the insert was recorded as shown.
        Robolectric.buildActivity(MainActivity.class, nextStarted(app, to(MainActivity.class))).setup();
        assertTrue(com.zenberia.multispace.ads.config.AdConfigStore.getLastShowTime(
                com.zenberia.multispace.ads.config.AdConfig.AdScenes.MAIN_INSERT_SCENE) > 0);
    }
}
