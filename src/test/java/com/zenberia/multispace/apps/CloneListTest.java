/*
 * Tests the clone list against the virtual sandbox. deviceApp installs a launchable fake app in
 * the shadow package manager and VaPackageManager clones it. The tests then check aliases, user
 * ids, persistence, uninstall, launch and plugin needs. setUp waits for the start-up preload,
 * clears five list singletons by reflection and empties UserIdAllocator, so each test starts with
 * no clones. cloneAlphaBetaAndAlphaAgain is the shared fixture that leaves three clones.
 */
package com.zenberia.multispace.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.elrozo.virtual.VirtualConstants;
import com.elrozo.virtual.client.core.VirtualCore;
import com.zenberia.multispace.R;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.va.VStartLoadingActivity;
import com.zenberia.multispace.va.VirtualAppManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloneListTest {
    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // The app's start-up preload runs on a background thread; let it finish, then start from
        // fresh singletons (the test JVM keeps statics between tests).
        VaPackageManager.getInstance().getPreloadAllApps();
        for (Class<?> c : new Class<?>[]{VaPackageManager.class, AppListManager.class, InstalledAppManager.class,
                SystemInstalledAppManager.class, RecommendAppManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Clearing the allocator lets user ids start at 0 again, which the expected alias strings
        // rely on.
        UserIdAllocator.getInstance().clear();
    }

    private AppItemModel deviceApp(String pkg, String label, String abi) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        // The ABI lets the plugin test mark an app as 32- or 64-bit; null leaves it unset.
        pi.applicationInfo.primaryCpuAbi = abi;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(pm).installPackage(pi);
        // A main activity with a MAIN/LAUNCHER filter makes the app launchable, so the launch test
        // can get com.test.alpha.Main back.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        // The model wraps the package manager's own copy of the package, not pi.
        return new AppItemModel(pm.getPackageInfo(pkg, 0), false, 0);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        boolean ok = false;
        for (int i = 0; i < 300 && !(ok = done.call()); i++) {
            // Unlike the MainActivityTest helper, this runs only due tasks without advancing the
            // clock; 300 rounds of 10 ms sleeps wait about 3 s of real time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    private List<String> aliases(List<AppItemModel> items) {
        List<String> result = new ArrayList<>();
        for (AppItemModel item : items) {
            // Entries read package/userId/alias, e.g. com.test.alpha/1/Alpha(2) for the second
            // Alpha clone.
            result.add(item.pkgName + "/" + item.userId + "/" + item.getAlias());
        }
        return result;
    }

    private List<AppItemModel> cloneAlphaBetaAndAlphaAgain() throws Exception {
        final VaPackageManager vpm = VaPackageManager.getInstance();
        AppItemModel alpha = deviceApp("com.test.alpha", "Alpha", null);
        vpm.installApps(Arrays.asList(alpha, deviceApp("com.test.beta", "Beta", null)));
        await(() -> vpm.getVisibleAppItems().size() == 2);
        // Cloning Alpha again adds a second copy under the next free user id, 1, rather than being
        // ignored.
        vpm.installApps(Arrays.asList(alpha));
        await(() -> vpm.getVisibleAppItems().size() == 3);
        return vpm.getVisibleAppItems();
    }

    @Test
    public void clonesAreListedWithAliasesPersistedAndReadBack() throws Exception {
        List<String> expected = Arrays.asList("com.test.alpha/0/Alpha(1)", "com.test.beta/0/Beta(1)",
                "com.test.alpha/1/Alpha(2)");
        assertEquals(expected, aliases(cloneAlphaBetaAndAlphaAgain()));
        // Beta was installed into the sandbox for user 0.
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, "com.test.beta"));

        // a new manager reads va_pkg_info_serial.cfg back together with the sandbox state
        Field f = InstalledAppManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // With the instance cleared, refresh must rebuild the list from the stored file and
        // sandbox rather than from memory.
        InstalledAppManager.getInstance().refresh();
        assertEquals(expected, aliases(InstalledAppManager.getInstance().getInstalledApps()));
    }

    @Test
    public void uninstallRemovesTheCloneFromSandboxAndList() throws Exception {
        final VaPackageManager vpm = VaPackageManager.getInstance();
        // Index 1 is Beta(1).
        vpm.uninstallApp(cloneAlphaBetaAndAlphaAgain().get(1));
        // The list drops the item before the sandbox uninstalls it on the same worker thread.
        await(() -> vpm.getVisibleAppItems().size() == 2 && !VirtualCore.get().isAppInstalled("com.test.beta"));
        assertEquals(Arrays.asList("com.test.alpha/0/Alpha(1)", "com.test.alpha/1/Alpha(2)"),
                aliases(vpm.getVisibleAppItems()));
    }

    @Test
    public void launchStartsThePackageForItsUser() throws Exception {
        // Index 2 is Alpha(2) for user 1; installModel puts it into the sandbox before the launch.
        AppItemModel copy = cloneAlphaBetaAndAlphaAgain().get(2);
        final boolean[] installed = new boolean[1];
        VirtualAppManager.getInstance().installModel(copy, new VirtualAppManager.InstallCallback() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess() {
                installed[0] = true;
            }
        });
        await(() -> installed[0]);

        // Launching for user 1 opens VStartLoadingActivity labelled Alpha. It then starts
        // com.test.alpha.Main with _VA_|_user_id_ set to 1; -1 would mean the extra is missing.
        VStartLoadingActivity.launch(1, "com.test.alpha", "");
        Intent loading = shadowOf(app).getNextStartedActivity();
        VStartLoadingActivity activity = Robolectric.buildActivity(VStartLoadingActivity.class, loading).setup().get();
        assertEquals("Alpha", ((TextView) activity.findViewById(R.id.tv_open_text)).getText().toString());
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(new ComponentName("com.test.alpha", "com.test.alpha.Main"), started[0].getComponent());
        assertEquals(1, started[0].getIntExtra("_VA_|_user_id_", -1));
    }

    @Test
    public void launchResultComesBackOnTheMainThread() throws Exception {
        cloneAlphaBetaAndAlphaAgain();
        final Boolean[] onMain = new Boolean[1];
        VirtualAppManager.getInstance().launchApp("com.test.alpha", 0, new VirtualAppManager.InstallCallback() {
            @Override
            public void onFailed() {
                onMain[0] = false;
            }

            @Override
            public void onSuccess() {
                // Stays null until either callback runs, which await waits for; onSuccess records
                // whether it ran on the main looper.
                onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        await(() -> onMain[0] != null);
        assertTrue(onMain[0]);
    }

    @Test
    public void aCloneWithoutARecordIsListedBesideAStaleRecord() throws Exception {
        final VaPackageManager vpm = VaPackageManager.getInstance();
        vpm.installApps(Arrays.asList(deviceApp("com.test.alpha", "Alpha", null), deviceApp("com.test.beta", "Beta", null)));
        await(() -> vpm.getVisibleAppItems().size() == 2);
        deviceApp("com.test.gamma", "Gamma", null);
        // beta leaves the sandbox but keeps its record; gamma joins it without one: equal counts
        VirtualCore.get().uninstallPackage("com.test.beta");
        // Gamma enters the sandbox for user 0 with no list record, so sandbox and records count
        // two each but differ.
        VirtualCore.get().installPackageAsUser(0, null, 40, "com.test.gamma");
        InstalledAppManager.getInstance().refresh();
        // The check only needs a gamma entry for user 0, whatever its alias.
        assertTrue(aliases(InstalledAppManager.getInstance().getInstalledApps()).toString().contains("com.test.gamma/0/"));
    }

    @Test
    public void anIdMarkedTwiceIsNotHandedOutAgain() {
        UserIdAllocator ids = UserIdAllocator.getInstance();
        // Marking 0 twice must not count it twice; with 0 and 1 taken, the next free id is 2.
        ids.markUsed(0);
        ids.markUsed(0);
        ids.markUsed(1);
        assertEquals(2, ids.nextFreeUserId());
    }

    @Test
    public void a32BitAppNeedsThePluginUntilItIsInstalled() throws Exception {
        deviceApp("com.test.game", "Game", "armeabi-v7a");
        deviceApp("com.test.app64", "App64", "arm64-v8a");
        // A 32-bit app needs the plugin and a 64-bit one does not; once ADDON_PACKAGE_ARM32 is on
        // the device, the 32-bit app no longer needs it.
        assertTrue(VirtualAppManager.getInstance().needsPluginInstall("com.test.game"));
        assertFalse(VirtualAppManager.getInstance().needsPluginInstall("com.test.app64"));
        deviceApp(VirtualConstants.ADDON_PACKAGE_ARM32, "Plugin", null);
        assertFalse(VirtualAppManager.getInstance().needsPluginInstall("com.test.game"));
    }

    @Test
    public void removedDeviceAppTakesItsClonesAndAnAddedOneIsCloneableAgain() throws Exception {
        final VaPackageManager vpm = VaPackageManager.getInstance();
        cloneAlphaBetaAndAlphaAgain();
        // Removing Alpha from the device drops both Alpha clones, leaving Beta, and uninstalls
        // Alpha from the sandbox.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.alpha")));
        await(() -> vpm.getVisibleAppItems().size() == 1);
        assertFalse(VirtualCore.get().isAppInstalled("com.test.alpha"));

        // After the add broadcast the device app list holds Alpha again, so it can be cloned anew.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.alpha")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(SystemInstalledAppManager.getInstance().getApp("com.test.alpha"));
    }
}
