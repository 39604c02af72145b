/*
 * Exercises MainActivity's clone grid. setUp resets the list singletons, clones two fake device
 * apps through VaPackageManager and marks the splash and permission steps done. It then starts
 * MainActivity and waits for two tiles. Helpers synthesize touches at tile centres and long-press
 * tiles to open their popup. Each test drives one grid action and checks the visible aliases,
 * started intents or toasts; await polls the main looper because installs and list updates finish
 * asynchronously.
 */
package com.zenberia.multispace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.apps.AppListManager;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.apps.InstalledAppManager;
import com.zenberia.multispace.apps.VaPackageManager;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.feedback.FeedbackActivity;
import com.zenberia.multispace.permission.PermissionUtils;
import com.zenberia.multispace.ui.activity.WebActivity;
import com.zenberia.multispace.ui.widget.DragGridView;
import com.zenberia.multispace.va.VStartLoadingActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DragGridView grid;

    @Before
    public void setUp() throws Exception {
        // The test JVM keeps statics between tests: let the start-up preload end, then start from
        // fresh list singletons.
        VaPackageManager.getInstance().getPreloadAllApps();
        // Nulling each private instance field makes the next getInstance build a new manager, so
        // clones from earlier tests do not appear.
        for (Class<?> c : new Class<?>[]{VaPackageManager.class, AppListManager.class, InstalledAppManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Two device apps cloned through the app's own list, as the first run leaves things.
        List<AppItemModel> apps = new ArrayList<>();
        for (String name : new String[]{"Alpha", "Beta"}) {
            PackageInfo pi = new PackageInfo();
            // Package names derive from the label, e.g. Beta gives com.example.beta with sourceDir
            // /data/app/com.example.beta/base.apk.
            pi.packageName = "com.example." + name.toLowerCase();
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pi.packageName;
            pi.applicationInfo.nonLocalizedLabel = name;
            pi.applicationInfo.sourceDir = "/data/app/" + pi.packageName + "/base.apk";
            // The app is installed in the shadow package manager first so device lookups find it;
            // the model wraps the same PackageInfo.
            shadowOf(app.getPackageManager()).installPackage(pi);
            apps.add(new AppItemModel(pi, false, 0));
        }
        VaPackageManager.getInstance().installApps(apps);
        // installApps completes later, so the test waits for both clones before starting the
        // preload launch task.
        await(() -> VaPackageManager.getInstance().getVisibleAppItems().size() == 2);
        VaPackageManager.getInstance().startPreloadLaunchTask();
        // Marking splash init and the permission request done and granting storage lets
        // MainActivity start with those steps already behind it.
        FeatureFlags.markSplashInit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionUtils.markRequested();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.drag_grid_view);
        await(() -> grid.getChildCount() == 2);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        boolean ok = false;
        // Up to 300 rounds, each advancing the looper clock 50 ms and sleeping 10 ms of real time
        // for worker threads, so about 15 simulated seconds. ok keeps the last result so the
        // assert reports a timeout.
        for (int i = 0; i < 300 && !(ok = done.call()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    private List<String> names() {
        List<String> result = new ArrayList<>();
        for (AppItemModel item : VaPackageManager.getInstance().getVisibleAppItems()) {
            // Aliases carry a clone counter, e.g. Alpha(1), and tests compare the list's toString.
            result.add(item.getAlias());
        }
        return result;
    }

    private void touch(int action, View tile) {
        long now = SystemClock.uptimeMillis();
        // The event sits at the tile centre in grid coordinates, e.g. a tile at left 0 with width
        // 200 gives x = 100.
        MotionEvent ev = MotionEvent.obtain(now, now, action, tile.getLeft() + tile.getWidth() / 2f, tile.getTop() + tile.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(ev);
    }

    // Long-presses a tile and releases it in place; returns the popup opened on it.
    private View longPress(int pos) {
        View tile = grid.getChildAt(pos);
        touch(MotionEvent.ACTION_DOWN, tile);
        // Calling the listener directly between down and up stands in for waiting out a long
        // press; the up on the same tile releases without moving it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, pos, 0);
        touch(MotionEvent.ACTION_UP, tile);
        // The assert fails if releasing in place dismissed the popup the long press opened.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void gridListsTheClones() {
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("[Alpha(1), Beta(1)]", names().toString());
    }

    @Test
    public void popupDeletesTheLongPressedTile() throws Exception {
        // Deletion needs the popup's delete item and then the dialog's confirm; removal finishes
        // later, hence await.
        longPress(1).findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals("[Alpha(1)]", names().toString());
    }

    @Test
    public void renameRefusesEmptyAndRepeatedNames() {
        longPress(0).findViewById(R.id.tv_rename).performClick();
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.edit_rename);
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm);
        // An empty name and one equal to another clone's alias each raise their toast and apply
        // nothing; only Work is applied, replacing Alpha(1) in place.
        edit.setText("");
        confirm.performClick();
        assertEquals(app.getString(R.string.rename_not_empty), ShadowToast.getTextOfLatestToast());
        edit.setText("Beta(1)");
        confirm.performClick();
        assertEquals(app.getString(R.string.rename_repeated), ShadowToast.getTextOfLatestToast());
        edit.setText("Work");
        confirm.performClick();
        // Idling runs the work the confirm posted before names are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Work, Beta(1)]", names().toString());
    }

    @Test
    public void dragReordersAndPersists() throws Exception {
        View first = grid.getChildAt(0);
        // Down on tile 0, long click, move to tile 1's centre and up there drags Alpha behind
        // Beta.
        touch(MotionEvent.ACTION_DOWN, first);
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        touch(MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        touch(MotionEvent.ACTION_UP, grid.getChildAt(1));
        assertEquals("[Beta(1), Alpha(1)]", names().toString());
        // Refreshing InstalledAppManager and finding Beta first shows the new order was persisted,
        // not only drawn.
        InstalledAppManager.getInstance().refresh();
        assertEquals("com.example.beta", InstalledAppManager.getInstance().getInstalledApps().get(0).pkgName);
    }

    @Test
    public void tapLaunchesTheTappedClone() {
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VStartLoadingActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped clone's package travels in the loading intent as the _VA_|pkg_name extra.
        assertEquals("com.example.beta", intent.getStringExtra("_VA_|pkg_name"));
    }

    @Test
    public void aFailedUpdateLeavesTheGridTappable() throws Exception {
        // Beta's device copy is gone, so its tile takes the update path and that install fails.
        shadowOf(app.getPackageManager()).removePackage("com.example.beta");
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // The toast marks the end of the failed update; the following tap on Alpha must still
        // start a loading screen for Alpha.
        await(() -> ShadowToast.getLatestToast() != null);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("com.example.alpha", shadowOf(app).getNextStartedActivity().getStringExtra("_VA_|pkg_name"));
    }

    @Test
    public void closingWithinTheAdInitDelayDoesNotCrash() {
        // Let the first screen's ad start-up settle, then open one that must wait for the ads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getAndSet(false) makes the new MainActivity see ads as not ready; the saved value is
        // restored at the end for later tests.
        boolean ready = AdManager.adMobReady.getAndSet(false);
        // Destroying right after resume and then idling 500 ms lets any delayed ad start-up run
        // after the activity is gone; passing means nothing threw.
        Robolectric.buildActivity(MainActivity.class).create().start().resume().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AdManager.adMobReady.set(ready);
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // Expected target per menu child in order; null marks the item whose intent has no
        // component and whose data must name com.zenberia.multispace.androidx.
        String[] screens = {FeedbackActivity.class.getName(), null, WebActivity.class.getName(), WebActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            // The popup is reopened each round and its i-th child clicked.
            activity.findViewById(R.id.iv_menu).performClick();
            ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
            menu.getChildAt(i).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (screens[i] == null) {
                assertTrue(intent.getDataString().contains("com.zenberia.multispace.androidx"));
            } else {
                assertEquals(screens[i], intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void whatsWebEntryAddedFromTheWhatsAppTipOpensItsSlot() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.whatsapp";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "WhatsApp";
        pi.applicationInfo.sourceDir = "/data/app/com.whatsapp/base.apk";
        shadowOf(app.getPackageManager()).installPackage(pi);
        List<AppItemModel> apps = new ArrayList<>();
        apps.add(new AppItemModel(pi, false, 0));
        VaPackageManager.getInstance().installApps(apps);
        // The com.whatsapp clone becomes the third tile; with the web flag on, tapping it shows a
        // dialog whose confirm adds a fourth tile.
        await(() -> grid.getChildCount() == 3);
        FeatureFlags.setWhatsWebEnabled(true);

        grid.performItemClick(grid.getChildAt(2), 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        await(() -> grid.getChildCount() == 4);
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        Intent loading = shadowOf(app).getNextStartedActivity();
        // Setting up the loading activity for the fourth tile starts the slot, whose class must be
        // a Whats followed by digits then Activity in co.melvono.whats.web.
        Robolectric.buildActivity(VStartLoadingActivity.class, loading).setup();
        Intent slot = shadowOf(app).getNextStartedActivity();
        assertTrue(slot.getComponent().getClassName().matches("co\\.melvono\\.whats\\.web\\.Whats\\d+Activity"));
    }
}
