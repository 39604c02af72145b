package com.zenberia.multispace.ui.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenberia.multispace.MainActivity;
import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.apps.VaPackageManager;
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
import static org.junit.Assert.assertNull;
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
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        pi.applicationInfo.publicSourceDir = pi.applicationInfo.sourceDir;
        pi.applicationInfo.nonLocalizedLabel = pkg;
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** Runs the main looper (and lets background work finish) until the condition holds. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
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
        Intent[] found = new Intent[1];
        idleUntil(() -> {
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
        return intent -> intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
    }

    private AddAppActivity openAddApp(Intent intent) throws InterruptedException {
        AddAppActivity add = Robolectric.buildActivity(AddAppActivity.class, intent).setup().get();
        RecyclerView list = add.findViewById(R.id.recycler_view);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0));
        return add;
    }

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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        installDeviceApp(app, "com.example.notes");
        installDeviceApp(app, "com.example.chat");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof PrivacyPolicyDialog && guide.isShowing());
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(FeatureFlags.isShowPrivacyPolicy());
        // all-files access: the prompt leads to the settings screen, where the user allows it
        Dialog files = ShadowDialog.getLatestDialog();
        assertTrue(files instanceof PermissionDialog && files.isShowing());
        files.findViewById(R.id.btn_action).performClick();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        Intent addApp = nextStarted(app, to(AddAppActivity.class));
        assertNotNull(addApp);

        AddAppActivity add = openAddApp(addApp);
        RecyclerView list = add.findViewById(R.id.recycler_view);
        clickApp(list, "com.example.notes");
        clickApp(list, "com.example.chat");
        add.findViewById(R.id.btn_clone).performClick();
        Intent main = nextStarted(app, to(MainActivity.class));
        assertNotNull(main);
        assertTrue(main.getBooleanExtra("key_first_init", false));
        List<String> listed = new ArrayList<>();
        for (AppItemModel item : VaPackageManager.getInstance().getVisibleAppItems()) {
            listed.add(item.getPackageName());
        }
        assertTrue(listed.toString(), listed.contains("com.example.notes") && listed.contains("com.example.chat"));
    }
}
