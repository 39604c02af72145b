/*
 * Reacts to broadcasts by comparing the action string against three fixed actions. On a resume of
 * the package AdManager recorded as launched, it may preload the resume insert ad and then clears
 * that package. On an activity finish, after a short delay, it either shows the praise prompt or
 * the resume insert ad when the launch went through loading and the main screen is resumed.
 * Otherwise it looks at the top running task and may show the praise prompt when a launcher class
 * is on top. On the block-tip action it opens the tips activity when the feature flag allows it.
 */
package com.zenberia.multispace.ads;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenberia.multispace.ads.config.AdConfig;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.ui.activity.StarPraiseActivity;
import com.zenberia.multispace.ui.activity.WhatsAppBlockTipsActivity;
import com.elrozo.virtual.server.bit64.V32BitPluginHelper;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.log.Logger;

import java.util.List;

/**
 * Reacts to three actions: a resume of the launched package, an activity finish, and the
 * WhatsApp block tip.
 */
public class VappStateReceiver extends BroadcastReceiver {
    private static final String TAG = "AdMgr";
    /**
     * isReady is shared by both finish paths on this receiver instance. It turns false when one of
     * them fires and true again 5000 ms later, so a second finish inside that window is dropped.
     * For example, a finish at 0 on the loading path is checked at 300 ms and allowed again at
     * 5300 ms.
     */
    private boolean isReady = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, intent.getAction());
        if (intent.getAction().equals("com.zenberia.multispace.androidx.app.RESUME_ACTIVITY")) {
            String packageName = intent.getStringExtra("resume_activity_pkg_name");

             // Only a resume of the launched package counts. A missing extra or
             // any other package returns early and keeps it.
             if (packageName == null || !packageName.equals(AdManager.getInstance().getLaunchedPackage())) {
                 return;
             }
             // The preload needs both the loading launch kind and a non-null currentActivity, and
             // the reference's target is passed on without a further check.
             if(AdManager.getInstance().getLaunchKind()==AdManager.LAUNCH_VIA_LOADING && AdManager.getInstance().currentActivity!=null){
                Logger.i(TAG,
                        "onReceive preload resume insert ads");
                AdManager.getInstance().preloadResumeAd(AdManager.getInstance().currentActivity.get());
             }
             // The package is cleared after one matching resume, so a later resume of the same
             // package does nothing.
             AdManager.getInstance().setLaunchedPackage(null); // 重置

        } else if (intent.getAction().equals("com.zenberia.multispace.androidx.app.FINISH_ACTIVITY")) {
            // A missing extra reads as false, which selects the system ActivityManager below.
            Boolean is32BitPlugin = intent.getBooleanExtra("key_is32BitPlugin", false);

            // The loading path waits 300 ms and the other path waits 500 ms before checking the
            // state.
            if(AdManager.getInstance().getLaunchKind()==AdManager.LAUNCH_VIA_LOADING){
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing happens unless the main screen is resumed. The praise prompt takes
                        // priority over the resume insert ad, so only one of them is triggered.
                        if(AdManager.isMainResumed && isReady){
                            isReady = false;
                            if(StarPraiseActivity.shouldShowPraise()){
                                StarPraiseActivity.launchPraise();
                            }else{
                                AdManager.getInstance().showAd(MultiSpaceApplication.getAppContext(), AdConfig.AdScenes.RESUME_INSERT_SCENE);
                            }

                            // This delayed reset is the only place that re-arms isReady after this
                            // path has fired.
                            UiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isReady = true;
                                }
                            }, 5000);
                        }
                    }
                }, 300);
            }else {
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only one task is requested, the one on top, and it comes either from
                        // V32BitPluginHelper or from the system ActivityManager depending on the
                        // plugin flag.
                        List<ActivityManager.RunningTaskInfo> runningTaskInfos;
                        if (is32BitPlugin) {
                            runningTaskInfos = V32BitPluginHelper.getRunningTasks(1);
                        } else {
                            ActivityManager activityManager = (ActivityManager) MultiSpaceApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                            // When the service is missing the runnable ends early and leaves
                            // isReady unchanged.
                            if (activityManager == null) {
                                return;
                            }
                            runningTaskInfos = activityManager.getRunningTasks(1);

                        }

                        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                            Logger.i(TAG,
                                    "pkg=" + runningTaskInfos.get(0).topActivity.getPackageName()
                                    + " topActivity=" + runningTaskInfos.get(0).topActivity.getClassName());

                            // The class name is lowercased before matching, so "com.x.Launcher"
                            // matches and "com.x.HomeActivity" does not. isReady turns false even
                            // when no praise is due, and this path never shows an ad.
                            if (isReady && runningTaskInfos.get(0).topActivity.getClassName().toLowerCase().contains("launcher")) {
                                isReady = false;
                                if (StarPraiseActivity.shouldShowPraise()) {
                                    StarPraiseActivity.launchPraise();
                                }
                                UiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isReady = true;
                                    }
                                }, 5000);
                            }
                        }

                    }
                }, 500);
            }
        } else if (intent.getAction().equals("com.zenberia.multispace.androidx.app.ACTION_WHATSAPP_BLOCK_ACTIVITY")) {
            Logger.d(TAG,
                    "==ACTION_WHATSAPP_BLOCK_ACTIVITY==");
            // The tips screen opens only while the feature flag is on; otherwise the broadcast is
            // only logged.
            if(FeatureFlags.isWhatsAppBlockEnabled()){
                WhatsAppBlockTipsActivity.start();
            }
        }
    }
}
