/*
 * A started service for the app that can run in the foreground or in the background. start uses
 * the foreground path only when FeatureFlags enables it, and otherwise hands off to
 * startInBackground. Both paths build the same intent, whose boolean extra tells onStartCommand
 * whether to show the foreground notification. onCreate posts a send of any pending crash report
 * and starts AppOpenReporter. onStartCommand returns START_STICKY, so after the system kills the
 * service it may be recreated with a null intent, which handleStartIntent ignores.
 */
package com.zenberia.multispace.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.report.AppOpenReporter;
import com.zenberia.multispace.util.crash.CrashHandler;
import com.zenberia.multispace.va.VirtualAppManager;
import com.elrozo.virtual.client.stub.HiddenForeNotification;
import com.unity3d.tools.device.UiHandler;

public class MultiSpaceService extends Service {

    private boolean foregroundStarted = false;
    private static final String EXTRA_SHOW_NOTIFICATION = "key_show_notification";
    private static final int DELAY_MS = 1000;

    @NonNull
    private static Intent createIntent(Context context,String wakedFrom, boolean showForeground) {
        Intent intent = new Intent(context, MultiSpaceService.class);
        Bundle bundle = new Bundle();
        // This flag is the only data the intent carries; handleStartIntent reads it back.
        bundle.putBoolean(EXTRA_SHOW_NOTIFICATION, showForeground);
        intent.putExtras(bundle);
        return intent;
    }

    public static void start(Context context,String wakedFrom) {
        // With foreground disabled, the empty-wakedFrom check happens inside startInBackground
        // instead.
        if (!FeatureFlags.isForegroundEnabled()) {
            startInBackground(context,wakedFrom);
            return;
        }
        if (TextUtils.isEmpty(wakedFrom)){
            throw new IllegalArgumentException("wakedFrom must not be empty");
        }

        Intent intent = createIntent(context,wakedFrom,true);
        // startForegroundService expects the service to enter the foreground soon after it starts.
        // The true extra leads handleStartIntent to HiddenForeNotification.startForeground.
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runBackgroundInit();
        AppOpenReporter.getInstance().start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStartIntent(intent);
        return Service.START_STICKY;
    }





    public static void startInBackground(Context context,String wakedFrom) {
        if (TextUtils.isEmpty(wakedFrom)){
            throw new IllegalArgumentException("wakedFrom must not be empty");
        }
        Intent intent = createIntent(context,wakedFrom,false);
        try {
            // On Android O and later, startService can throw IllegalStateException while the app
            // is in the background. It is caught here and only printed.
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleStartIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // The default is false, so an intent without the extra never goes to the foreground.
        final boolean showNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
        if (!showNotification) {
            return;
        }

        HiddenForeNotification.startForeground(this, VirtualAppManager.getInstance().getConfig());
    }


    private void runBackgroundInit() {
        // Posted rather than run inline, so sending the pending crash report does not happen
        // inside onCreate itself.
        UiHandler.post(new Runnable() {
            @Override
            public void run() {
                CrashHandler.sendPendingReport();
            }
        });
    }
}
