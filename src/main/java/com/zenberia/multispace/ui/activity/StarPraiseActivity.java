/*
 * Hosts a star-rating dialog in its own activity and decides when it may appear. shouldShowPraise
 * checks usage count, days since the last display, Play Store presence and whether a rating was
 * already submitted; launchPraise then starts the activity from the application context. onCreate
 * registers a receiver for ACTION_CLOSE_SYSTEM_DIALOGS before showing the dialog, and onDestroy
 * unregisters it. Every dialog exit, whether submit, feedback, close, cancel or back key, records
 * a statistic, dismisses the dialog and finishes the activity, and pressing home or opening recent
 * apps finishes it after 200 ms.
 */
package com.zenberia.multispace.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.base.BaseActivity;
import com.zenberia.multispace.feedback.FeedbackActivity;
import com.zenberia.multispace.ui.dialog.RatingDialog;
import com.zenberia.multispace.util.MarketUtil;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.AppUtil;
import com.unity3d.tools.device.analytics.StatisticsHelper;

import java.util.concurrent.TimeUnit;

public class StarPraiseActivity extends BaseActivity {
    /**
     * Fewer recorded app entries than this means the dialog is never offered.
     */
    private static final int MIN_LAUNCH_COUNT = 10;
    private RatingDialog ratingDialog;

    private HomeWatcherReceiver homeWatcher = new HomeWatcherReceiver();

    public static void launchPraise() {
        Intent intent = new Intent(AppContext.getContext(), StarPraiseActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the start uses the application context, not
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    public static boolean shouldShowPraise() {
        if (FeatureFlags.getEnterAppCount() < MIN_LAUNCH_COUNT) {
            return false;
        }
        final long lastRatingTime = FeatureFlags.getLastFiveStarTime();
        final int intervalDays = FeatureFlags.getFiveStarIntervalDay();
        // The interval runs from the last time the dialog was shown, saved in showRatingDialog;
        // for example with 3 interval days and a display 2 days ago, 2 < 3 days and the method
        // returns false.
        if (System.currentTimeMillis() - lastRatingTime < TimeUnit.DAYS.toMillis(intervalDays)) {
            return false;
        }
        // "com.android.vending" is the Google Play Store package; without it, or after a submit,
        // the dialog is not offered.
        if (!AppUtil.isAppInstalled("com.android.vending") || FeatureFlags.isFiveStarSubmitted()) {
            return false;
        }
        return true;
    }

    private class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String TAG = "HomeWatcherReceiver";
        private static final String EXTRA_REASON = "reason";
        private static final String REASON_HOME = "homekey";
        private static final String REASON_RECENT_APPS = "recentapps";
        private static final String REASON_LOCK = "lock";

        private static final int FINISH_DELAY_MS = 200;

        /**
         * Posting to the main looper finishes the activity on the UI thread shortly after the
         * broadcast.
         */
        private void finishDelayed() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    StarPraiseActivity.this.finish();
                }
            }, FINISH_DELAY_MS);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action: " + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
                String reason = intent.getStringExtra(EXTRA_REASON);
                Log.i(TAG, "from: "+reason);
                // Home and recent-apps reasons close the activity; the lock reason is only logged
                // and leaves it open.
                if (REASON_HOME.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "Home Key");
                    finishDelayed();
                } else if (REASON_RECENT_APPS.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "long press home key or activity switch");
                    finishDelayed();
                } else if (REASON_LOCK.equalsIgnoreCase(reason)){
                    Log.i(TAG, "lock");
                }
            }
        }
    }

    private void registerHomeWatcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeWatcher, filter);
    }

    public void showRatingDialog() {
        ratingDialog = new RatingDialog(this);
        ratingDialog.setSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                // The submit button's label picks the outcome: the submit text opens the store
                // page and marks the rating submitted, so shouldShowPraise returns false from then
                // on; any other label opens feedback.
                if (TextUtils.equals(tv.getText(), getString(R.string.submit))) {
                    StatisticsHelper.getInstance().sendNormalStatistics("five_star_praise", "five_star_submit", false);
                    FeatureFlags.setFiveStarSubmitted(true);
                    MarketUtil.openMarket(StarPraiseActivity.this, "com.zenberia.multispace.androidx", "google");
                } else {
                    StatisticsHelper.getInstance().sendNormalStatistics("five_star_praise", "five_star_feedback", false);
                    startActivity(FeedbackActivity.createIntent());
                }
                ratingDialog.dismiss();
                finish();
            }
        });
        ratingDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsHelper.getInstance().sendNormalStatistics("five_star_praise", "five_star_close", false);
                ratingDialog.dismiss();
                finish();
            }
        });
        ratingDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsHelper.getInstance().sendNormalStatistics("five_star_praise", "five_star_cancel", false);
                ratingDialog.dismiss();
                finish();
            }
        });
        // With outside touches disabled, the dialog leaves only through its buttons, the back key,
        // or a home or recent-apps event.
        ratingDialog.setCanceledOnTouchOutside(false);
        ratingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Checking repeat count 0 acts once per back press, and returning true consumes
                // the key so the dialog's default back handling does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    ratingDialog.dismiss();
                    finish();
                    return true;
                }
                return false;
            }
        });
        StatisticsHelper.getInstance().sendNormalStatistics("five_star_praise", "five_star_praise_show", false);
        // Saving the display time before show starts the interval countdown even if the user
        // closes the dialog without rating.
        FeatureFlags.saveLastFiveStarTime();
        ratingDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the dialog appears so home presses during its display
        // are caught.
        registerHomeWatcher();
        showRatingDialog();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the registration in onCreate, so the receiver does not
        // outlive the activity.
        unregisterReceiver(homeWatcher);
        super.onDestroy();
    }
}
