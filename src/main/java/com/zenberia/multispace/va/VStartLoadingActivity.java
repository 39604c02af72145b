/*
 * Shows a dimmed splash with the target app's icon and label, sometimes behind an interstitial ad,
 * and then hands off to the sandboxed app. launch records the package with AdManager and starts
 * this activity with the user id, package and alias as extras. onCreate reads them back and
 * finishes if the package or user id is missing. The adReady and adShowing flags coordinate
 * onResume and onPause. A resume while the ad is up is skipped, the pause caused by the ad clears
 * adShowing, and the next resume launches after 1 s. A pause with no ad up finishes the activity.
 */
package com.zenberia.multispace.va;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.melvono.whats.web.BaseWhatsActivity;

import com.zenberia.multispace.R;
import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.ads.config.AdConfig;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.helper.utils.Reflect;
import com.unity3d.tools.device.UiHandler;

public class VStartLoadingActivity extends Activity {


    private long launchTime;
    private String packageName;
    private int userId;
    private String appAlias;

    private boolean adReady = false;
    private boolean adShowing = false;

    @Override
    public void onBackPressed() {
        // Back is ignored for the first 5000 ms after onCreate. Pressed at 3 s nothing happens;
        // pressed at 6 s the activity finishes.
        if(System.currentTimeMillis() - launchTime > 5000){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        launchTime = System.currentTimeMillis();
        // A (0, 0) transition removes the opening animation, in line with the
        // FLAG_ACTIVITY_NO_ANIMATION set in launch.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);


        // The ad is requested before the extras are checked, and this activity is registered with
        // AdManager either way.
        if(AdManager.getInstance().showAd(this, AdConfig.AdScenes.VAPP_SPLASH_INSERT_SCENE)){
            adReady = true;
            adShowing = true;
        }
        AdManager.getInstance().setCurrentActivity(this);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        packageName = intent.getStringExtra("_VA_|pkg_name");
        // -1 is the marker for a missing user id. That value, or a null package, ends the activity
        // before any view is built.
        userId = intent.getIntExtra("_VA_|user_id", -1);
        appAlias = intent.getStringExtra("extra_app_alias_name");
        if (packageName == null || userId == -1) {
            finish();
            return;
        }
        setupLoadingView(packageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first pause while an ad is marked showing only clears the flag, so the resume after
        // the ad goes on to launch. Any pause with no ad showing finishes the splash.
        if(adShowing == false){
            finish();
        }else{
            adShowing = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here keeps the app from being launched while the ad is still marked as
        // showing.
        if(adShowing){
            return;
        }
        if(adReady){
            // After an ad, the launch waits 1000 ms; without an ad it runs at once.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchApp();
                }
            }, 1000L);
        }else{
            launchApp();
        }
    }

    /**
     * Starts this activity from the sandbox's context. FLAG_ACTIVITY_NEW_TASK lets a non-Activity
     * context start it.
     */
    public static void launch(int userId, String packageName, String appAlias) {
        // The launched package and its launch kind are set before the screen opens.
        AdManager.getInstance().setLaunchedApp(packageName, AdManager.LAUNCH_VIA_LOADING);

        Context context = VirtualCore.get().getContext();
        Intent intent = new Intent(context, VStartLoadingActivity.class);
        intent.putExtra("_VA_|user_id", userId);
        intent.putExtra("_VA_|pkg_name", packageName);
        intent.putExtra("extra_app_alias_name", appAlias);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    private void launchApp(){
        AdManager.getInstance().setCurrentActivity(this);
        // One fixed package name is routed to BaseWhatsActivity with "from_main" and the alias.
        // Every other package goes through VirtualAppManager.
        if (TextUtils.equals(packageName, "webxxx.com.whatsapp")) {
            BaseWhatsActivity.launchWhatsActivity(VStartLoadingActivity.this, userId, "from_main", appAlias);
        } else {
            // With a null callback, the launch result is not reported back to this activity.
            VirtualAppManager.getInstance().launchApp(
                    packageName,
                    userId,
                    null
            );
        }
    }

    // Reflectively calls LayerDrawable#isProjected; false if that fails.
    private boolean prepareDrawable(Drawable drawable) {
        try {
            // The check matches the exact class name, so a LayerDrawable subclass skips the call
            // but still returns true. If isProjected is absent, getDeclaredMethod throws instead
            // of returning null, which lands in the catch and returns false.
            if (drawable != null && drawable.getClass().getName().equals("android.graphics.drawable.LayerDrawable")
                    && drawable.getClass().getDeclaredMethod("isProjected") != null) {
                Reflect.on(drawable)
                        .call("isProjected").get();
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    private void setupLoadingView(String pkg) {
        // The black, 0.4-dimmed window is applied before the null check, so even a null pkg gets
        // the dark background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (pkg == null) {
            return;
        }
        PackageManager pm = VirtualCore.get().getPackageManager();
        String name = null;
        Drawable icon = null;
        try {
            // Label and icon come from the sandbox's PackageManager. A package unknown there
            // returns before any layout is set.
            CharSequence sequence = pm.getPackageInfo(pkg, 0).applicationInfo
                    .loadLabel(pm);
            icon = pm.getPackageInfo(pkg, 0).applicationInfo
                    .loadIcon(pm);
            if (sequence != null) {
                name = sequence.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The layout is set only when both a non-empty label and an icon were loaded; otherwise
        // the screen stays the plain dimmed window.
        if (!TextUtils.isEmpty(name) && icon!=null){
            setContentView(R.layout.activity_vapp_loading);
            ((TextView) findViewById(R.id.tv_open_text)).setText(name);
            ((ImageView)findViewById(R.id.iv_loading)).setImageDrawable(icon);
        }


    }
}
