// Stand-in for the virtual-app sandbox's activity-manager client (not served here): "launching"
// starts the host's launch intent for the package, marked with the user id; no app runs in a
// sandbox.
package com.elrozo.virtual.client.oOO0ooOOOo0;

import android.content.Context;
import android.content.Intent;

import com.elrozo.virtual.client.core.VirtualCore;

public class o00ooOOOo0OO_2 {
    private static final o00ooOOOo0OO_2 INSTANCE = new o00ooOOOo0OO_2();

    public static o00ooOOOo0OO_2 oO0ooOOOO0o00() {
        return INSTANCE;
    }

    // launches the package as that user
    public boolean Oo00oOooOoooO(int userId, String pkg, boolean option) {
        Intent intent = VirtualCore.get().getLaunchIntent(pkg, userId);
        return intent != null && oOO00OO0Oo0(intent, userId);
    }

    // starts an intent as that user
    public boolean oOO00OO0Oo0(Intent intent, int userId) {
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
