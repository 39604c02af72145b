// Stand-in for the virtual-app sandbox's foreground-notification helper (not served here).
package com.elrozo.virtual.client.stub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elrozo.virtual.client.core.SandboxConfig;

public class HiddenForeNotification {
    private static final String CHANNEL_ID = "va_keep_alive";
    private static final int NOTIFICATION_ID = 1001;

    // the screen that opens the host package again
    public static Intent getLaunchIntent(Context context, String pkg) {
        return context.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    // puts the service in the foreground with the config's title, text and icon
    public static void startForeground(Service service, SandboxConfig config) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = service.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, config.getNotificationTitle(),
                    NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        builder.setContentTitle(config.getNotificationTitle())
                .setContentText(config.getNotificationDesc())
                .setSmallIcon(config.getNotificationIcon());
        service.startForeground(NOTIFICATION_ID, builder.build());
    }
}
