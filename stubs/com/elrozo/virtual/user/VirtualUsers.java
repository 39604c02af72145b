// Stand-in for the virtual-app sandbox's user-id helper (not served here): user ids come from the
// sandbox record.
package com.elrozo.virtual.user;

import com.elrozo.virtual.client.core.VirtualCore;

public class VirtualUsers {
    private static final int MAX_USERS = 100;

    // every user id
    public static int[] getUserIds() {
        return VirtualCore.get().allUsers();
    }

    // the first user id without the package
    public static int getFreeUserId(String pkg) {
        return getFreeUserIdFrom(0, pkg);
    }

    // the next user id for a new copy of the package
    public static int getNextUserId(String pkg) {
        return getFreeUserIdFrom(0, pkg);
    }

    // the first user id from userId on without the package; -1 when every slot is taken
    public static int getFreeUserIdFrom(int userId, String pkg) {
        for (int id = userId; id < MAX_USERS; id++) {
            if (!VirtualCore.get().isAppInstalledAsUser(id, pkg)) {
                return id;
            }
        }
        return -1;
    }
}
