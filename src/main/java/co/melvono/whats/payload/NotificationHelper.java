/*
 * Wraps the system NotificationManager, fetched once from the given context, to report whether the
 * user currently allows this app's notifications.
 */
package co.melvono.whats.payload;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {
    private Context context;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean notificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }
}
