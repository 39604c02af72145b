/*
 * Shows an interstitial behind a loading screen, taking the same three extras under the same keys
 * as InsertAdHandlerActivity. onCreate applies the main theme, shows the loading layout and checks
 * the extras and the adapter. It then asks the adapter whether the interstitial is enabled for
 * this scene and position, and waits 1000 ms before showing the ad. The background helpers use the
 * cached wallpaper bitmap when the cache is ready and holds one, fall back to a default color
 * otherwise, and then show the loading layout again.
 */
package com.zenberia.multispace.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.zenberia.multispace.apps.WallpaperCache;
import com.zenberia.multispace.R;
import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.proxy.AdProviderBase;
import com.zenberia.multispace.application.MultiSpaceApplication;

/**
 * 处理插屏广告的展示
 */
public class MainInsertAdHandlerActivity extends AppCompatActivity {
    /**
     * These keys hold the same strings as in InsertAdHandlerActivity, so the extras are read the
     * same way by both activities.
     */
    public static final String SCENE_EXTRA = "key_insert_scene";
    public static final String POSID_EXTRA = "key_insert_posid";
    public static final String SOURCE_EXTRA = "key_insert_source";


    /**
     * This field is set in onCreate right after setContentView; showLoading and hideLoading depend
     * on it, so they may only run after that point.
     */
    LinearLayout loadingLayout;

    public static void start(String scene, String posId, String source) {
        Intent intent = new Intent(MultiSpaceApplication.getAppContext(), MainInsertAdHandlerActivity.class);
        intent.putExtra(SCENE_EXTRA, scene);
        intent.putExtra(POSID_EXTRA, posId);
        intent.putExtra(SOURCE_EXTRA, source);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MultiSpaceApplication.getAppContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme comes before super.onCreate so the theme is in place before the window and its
        // views are built.
        setTheme(R.style.AppTheme_Main);
        super.onCreate(savedInstanceState);
        // 隐藏 ActivityBar（标题栏）
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must stay before this call, because Android rejects window
        // features requested after content has been set.
        setContentView(R.layout.activity_insert_ad_handler);
        loadingLayout = findViewById(R.id.layout_init_loading);
        // Loading is shown before the extras are checked, so it appears even when the activity
        // closes at once.
        showLoading();
        Intent intent = getIntent();
        String sceneStr = intent.getStringExtra(SCENE_EXTRA);
        String posIdStr = intent.getStringExtra(POSID_EXTRA);
        String source = intent.getStringExtra(SOURCE_EXTRA);
        if (TextUtils.isEmpty(sceneStr) || TextUtils.isEmpty(posIdStr) || TextUtils.isEmpty(source)) {
            this.finish();
            return;
        }

        AdProviderBase adapter = AdManager.getInstance().getAdapter(source);
        // Unlike InsertAdHandlerActivity, the insert is checked before any delay, and a refusal
        // closes the activity at once.
        if (adapter == null || !adapter.isInterstitialEnabled(sceneStr, posIdStr)) {
            this.finish();
            return;
        }

        // Loading is held back 1000 ms. The showInterstitial result is ignored and a finish is
        // always scheduled 2000 ms after it, so the activity lives about 3000 ms unless a pause
        // closes it sooner.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The ad item is fetched only when the delay fires, using the scene and position
                // captured from onCreate.
                adapter.getRealAdItem(AdConfig.AdFormat.INSERT, sceneStr, posIdStr)
                        .showInterstitial(MainInsertAdHandlerActivity.this, sceneStr);
                scheduleFinish();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void scheduleFinish() {
        // A 2000 ms delay after the show call sets the closing point; together with the 1000 ms
        // wait this gives the total lifetime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainInsertAdHandlerActivity.this.finish();
            }
        }, 2000);
    }

    private void applyCachedBackground() {
        // A ready cache with a null bitmap falls back to the default color, just as a cache that
        // is not ready does.
        if (WallpaperCache.getInstance().ready) {
            Bitmap bitmap = WallpaperCache.getInstance().getCachedBitmap();
            if (bitmap != null) {
                applyBitmapBackground(bitmap);
            } else {
                applyDefaultBackground();
            }
        } else {
            applyDefaultBackground();
        }
    }

    private void applyBitmapBackground(Bitmap bitmap) {
        // android.R.id.content is the frame holding the layout; if it is missing, neither the
        // background nor the loading layout is touched.
        View rootView = findViewById(android.R.id.content);
        if (rootView == null) {
            return;
        }
        // setBackground exists from API 16 (JELLY_BEAN) on; older versions only have
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
        showLoadingAfterBackground();
    }

    private void applyDefaultBackground() {
        View rootView = findViewById(android.R.id.content);
        if (rootView == null) {
            return;
        }
        // A null theme is passed, so the color resource is resolved without theme attributes.
        rootView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_default_loading_bg, null));
        showLoadingAfterBackground();
    }

    /**
     * Both background paths end here; it only calls showLoading.
     */
    private void showLoadingAfterBackground() {
        showLoading();
    }

}
