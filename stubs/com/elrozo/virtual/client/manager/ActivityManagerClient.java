// Stand-in for the virtual-app sandbox's activity-manager client (not served here): "launching"
// starts the host's launch intent for the package, marked with the user id; no app runs in a
// sandbox.
package com.elrozo.virtual.client.manager;

import android.content.Context;
import android.content.Intent;

import com.elrozo.virtual.client.core.VirtualCore;

public class ActivityManagerClient {
    private static final ActivityManagerClient INSTANCE = new ActivityManagerClient();

    public static ActivityManagerClient get() {
        return INSTANCE;
    }

    // launches the package as that user
    public boolean launchApp(int userId, String pkg, boolean option) {
        Intent intent = VirtualCore.get().getLaunchIntent(pkg, userId);
        return intent != null && startActivity(intent, userId);
    }

    // starts an intent as that user
    public boolean startActivity(Intent intent, int userId) {
        Context context = VirtualCore.get().getContext();
        intent.putExtra("_VA_|_user_id_", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}
