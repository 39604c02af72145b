/*
 * Builds home-screen shortcut intents with ShortcutUtils, feeds them to ShortcutHandleActivity,
 * and checks which activity it starts. One case installs a device app through VirtualAppManager
 * and expects a launch of that package. The other marks user slot 1 used and expects
 * Whats2Activity. Both first set the privacy-policy flag and all-files access, using helpers
 * shared with EntryFlowTest.
 */
package com.zenberia.multispace.util;

import android.app.Application;
import android.content.Intent;

import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.apps.UserIdAllocator;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.va.VirtualAppManager;

import co.melvono.whats.web.BaseWhatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zenberia.multispace.ui.activity.EntryFlowTest.allowAllFilesAccess;
import static com.zenberia.multispace.ui.activity.EntryFlowTest.idleUntil;
import static com.zenberia.multispace.ui.activity.EntryFlowTest.installDeviceApp;
import static com.zenberia.multispace.ui.activity.EntryFlowTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A home-screen shortcut launches its clone or opens its Whats Web slot.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHandleActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shortcutLaunchesItsClone() throws Exception {
        FeatureFlags.setShowPrivacyPolicy(true);
        allowAllFilesAccess(app);
        installDeviceApp(app, "com.example.notes");
        // A one-element array lets the anonymous callback set a flag the test can read. idleUntil
        // then runs the looper until the install reports success.
        boolean[] installed = new boolean[1];
        VirtualAppManager.getInstance().installModel(new AppItemModel(app.getPackageManager().getPackageInfo("com.example.notes", 0), false, 0),
                new VirtualAppManager.InstallCallback() {
                    @Override
                    public void onFailed() {
                    }

                    @Override
                    public void onSuccess() {
                        installed[0] = true;
                    }
                });
        assertTrue(idleUntil(() -> installed[0]));
        Intent target = app.getPackageManager().getLaunchIntentForPackage("com.example.notes");
        Robolectric.buildActivity(ShortcutHandleActivity.class, ShortcutUtils.buildShortcutIntent(target, null, "com.example.notes", 0)).setup();
        // The match accepts an intent that names the package either through its component or only
        // through setPackage.
        assertNotNull(nextStarted(app, intent -> "com.example.notes".equals(intent.getComponent() != null
                ? intent.getComponent().getPackageName() : intent.getPackage())));
        // Opening the clone through the shortcut counts as exactly one app entry.
        assertEquals(1, FeatureFlags.getEnterAppCount());
    }

    @Test
    public void shortcutOpensItsWhatsWebSlot() throws Exception {
        FeatureFlags.setShowPrivacyPolicy(true);
        allowAllFilesAccess(app);
        installDeviceApp(app, "com.whatsapp");
        // Marks slot 1 used, the same id passed to buildWhatsIntent and to the shortcut builder.
        UserIdAllocator.getInstance().markUsed(1);
        Intent target = BaseWhatsActivity.buildWhatsIntent(app, "webxxx.com.whatsapp", 1, "Whats Web(2)");
        Robolectric.buildActivity(ShortcutHandleActivity.class, ShortcutUtils.buildShortcutIntent(target, null, "webxxx.com.whatsapp", 1)).setup();
        assertNotNull(nextStarted(app, intent -> intent.getComponent() != null
                && "co.melvono.whats.web.Whats2Activity".equals(intent.getComponent().getClassName())));
    }
}
