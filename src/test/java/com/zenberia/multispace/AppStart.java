/*
 * start walks a chain of activities. It resolves the launcher, sets up each activity, and lets
 * five simulated seconds pass. It then captures the window and any new dialog through save, and
 * takes the next started intent that names a component as the following step.
 */
package com.zenberia.multispace;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (README: the start command): the Application from the manifest,
 * then the LAUNCHER activity, idling the main looper so that the app runs its own flow. Each
 * activity it reaches (and a dialog it shows) is printed and saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("start: application " + app.getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher match, so a manifest with none fails here on get(0);
        // setClassName returns main itself, so next and main are one intent.
        Intent next = main.setClassName(app, launchers.get(0).activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        Dialog lastDialog = null;
        // At most ten steps, so a flow that keeps starting activities still ends; the loop also
        // stops once nothing further was started.
        for (int step = 1; next != null && step <= 10; step++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Advances the main looper in five one-second slices so delayed posts run before the
            // screen is captured.
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            }
            // The step number prefixes the file name, e.g. step 2 reaching MainActivity gives
            // 2-MainActivity.png, so files sort in visit order.
            String name = step + "-" + cls.getSimpleName();
            System.out.println("start: activity " + cls.getName() + (activity.isFinishing() ? " (finished)" : ""));
            save(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog different from the last saved one is captured, so a dialog
            // that stays latest over several steps is saved once.
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                System.out.println("start: dialog " + dialog.getClass().getName());
                save(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
            }
            next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are logged and skipped, because buildActivity needs a
            // concrete activity class.
            while (next != null && next.getComponent() == null) {
                System.out.println("start: outside intent " + next);
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view not laid out has width or height 0 and createBitmap rejects zero sizes, so each
        // side is clamped to at least 1 pixel.
        int w = Math.max(view.getWidth(), 1), h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: saved " + file);
    }
}
