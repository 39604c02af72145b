/*
 * Hosts one interstitial ad. start() packs scene, position id and source into an intent and
 * launches this activity from the application context. onCreate reads them back, closes at once if
 * any is empty or no adapter exists for the source, and otherwise asks the adapter's ad item to
 * show the interstitial on this activity. Any pause also closes it, so the activity never stays
 * behind in the task.
 */
package com.zenberia.multispace.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.ads.proxy.AdProviderBase;
import com.zenberia.multispace.application.MultiSpaceApplication;

/**
 * 处理插屏广告的展示
 */
public class InsertAdHandlerActivity extends Activity {

    public static final String SCENE_EXTRA = "key_insert_scene";
    public static final String POSID_EXTRA = "key_insert_posid";
    public static final String SOURCE_EXTRA = "key_insert_source";
    public static final int INSERT_TYPE_ONE = 1;
    public static final int INSERT_TYPE_TWO = 2;
    public static final int INSERT_TYPE_THREE = 3;

    public static void start(String scene, String posId, String source) {
        Intent intent = new Intent(MultiSpaceApplication.getAppContext(), InsertAdHandlerActivity.class);
        intent.putExtra(SCENE_EXTRA, scene);
        intent.putExtra(POSID_EXTRA, posId);
        intent.putExtra(SOURCE_EXTRA, source);
        // The intent is started from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MultiSpaceApplication.getAppContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String sceneStr = intent.getStringExtra(SCENE_EXTRA);
        String posIdStr = intent.getStringExtra(POSID_EXTRA);
        String source = intent.getStringExtra(SOURCE_EXTRA);
        // TextUtils.isEmpty treats null and "" alike, so a missing extra closes the activity just
        // as an empty one does.
        if (TextUtils.isEmpty(sceneStr) || TextUtils.isEmpty(posIdStr) || TextUtils.isEmpty(source)) {
            this.finish();
            return;
        }

        // A source string with no adapter in AdManager ends here without showing anything.
        AdProviderBase adapter = AdManager.getInstance().getAdapter(source);
        if (adapter == null) {
            this.finish();
            return;
        }

        // The activity stays only when showInterstitial returns true, and then closes itself 4000 ms
        // later. On false it closes at once.
        if (adapter.getRealAdItem(AdConfig.AdFormat.INSERT, sceneStr, posIdStr).showInterstitial(this, sceneStr)) {
            scheduleFinish();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause finishes the activity, including one caused by another activity coming in
        // front of it.
        this.finish();
    }

    private void scheduleFinish() {
        // The Handler is created on the thread that runs onCreate, so the delayed finish runs on
        // that same thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InsertAdHandlerActivity.this.finish();
            }
        }, 4000);
    }

}
