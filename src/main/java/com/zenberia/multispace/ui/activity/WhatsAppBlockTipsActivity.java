/*
 * Shows a tips dialog on top of whatever is in front and finishes the activity once the user
 * dismisses it. start() launches the activity from the application context, and onCreate registers
 * a receiver before the dialog is shown. That receiver closes the activity 200 ms after the home
 * key or the recent-apps switch closes the system dialogs, and it is unregistered in onDestroy.
 * Confirm opens MainActivity and then finishes. Cancel and the back key only finish. Confirm,
 * cancel and each showing of the dialog send an analytics event.
 */
package com.zenberia.multispace.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.zenberia.multispace.MainActivity;
import com.zenberia.multispace.apps.AppListManager;
import com.zenberia.multispace.base.BaseActivity;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.ui.dialog.WhatsWebTipsDialog;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.analytics.FirebaseStatistics;

public class WhatsAppBlockTipsActivity extends BaseActivity {

    /**
     * Kept in a field so the dialog callbacks and the key listener can dismiss it.
     */
    private WhatsWebTipsDialog dialog;
    /**
     * Created in registerHomeReceiver and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private HomeKeyReceiver homeKeyReceiver;

    //监听home键
    private class HomeKeyReceiver extends BroadcastReceiver {

        static final String TAG = "HomeWatcherReceiver";
        static final String EXTRA_REASON = "reason";

        static final String REASON_LOCK = "lock";
        static final String REASON_HOME_KEY = "homekey";
        static final String REASON_RECENT_APPS = "recentapps";

        static final int DELAY_MS = 200; // in ms

        /**
         * 监听home键退出 自己的Activity
         */
        private void finishActivityDelayed() {
            // The delay is posted on the main looper. finish() here belongs to the enclosing
            // activity, because this receiver is an inner class.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, DELAY_MS);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action: " + action);
            // Only the system-dialogs-closed broadcast is handled. A null reason matches none of
            // the cases, because equalsIgnoreCase returns false for null.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // android.intent.action.CLOSE_SYSTEM_DIALOGS
                String reason = intent.getStringExtra(EXTRA_REASON);
                Log.i(TAG, "from: " + reason);
                if (REASON_HOME_KEY.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "Home Key");
                    finishActivityDelayed();
                } else if (REASON_RECENT_APPS.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "long press home key or activity switch");
                    finishActivityDelayed();
                } else if (REASON_LOCK.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "lock");
                }
            }
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void registerHomeReceiver() {
        homeKeyReceiver = new HomeKeyReceiver();
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, theFilter);
    }

    /**
     * Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set.
     */
    public static void start() {
        Intent intent = new Intent(AppContext.get(), WhatsAppBlockTipsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.get().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerHomeReceiver();
        showBlockDialog();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(homeKeyReceiver);
        super.onDestroy();
    }

    public void showBlockDialog() {
        dialog = new WhatsWebTipsDialog(this);
        // The "not remind" option is hidden, and its callback does nothing.
        dialog.setNotRemindVisibility(View.GONE);
        // The app entry is looked up by package name. The icon is replaced only when the entry and
        // its logo both exist, otherwise the dialog's own icon stays.
        AppItemModel model = AppListManager.getInstance().findApp("com.whatsapp");
        if (model != null && model.getLogoDrawable() != null) {
            dialog.setIcon(model.getLogoDrawable());
        }
        dialog.setListener(new WhatsWebTipsDialog.TipsCallback() {
            @Override
            public void onConfirm() {
                // Steps run in this order: dismiss, send the event, start MainActivity, then
                // finish this activity.
                dialog.dismiss();
                FirebaseStatistics.getInstance().sendEventWithValue("web_banned_dialog_click", "action", "confirm");

                openMainActivity();
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                FirebaseStatistics.getInstance().sendEventWithValue("web_banned_dialog_click", "action", "cancel");
                finish();
            }

            @Override
            public void onNotRemind() {
            }
        });
        // Outside touches do not close the dialog. A first back-key press (repeat count 0)
        // dismisses it and finishes the activity, and returning true consumes the key. Other keys
        // pass through.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                dialog.dismiss();
                finish();
                return true;
            }
            return false;
        });
        dialog.show();
        FirebaseStatistics.getInstance().sendEvent("web_banned_dialog_show");
    }
}
