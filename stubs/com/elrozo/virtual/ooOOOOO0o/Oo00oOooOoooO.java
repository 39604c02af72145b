// Stand-in for the virtual-app sandbox's user-id helper (not served here): user ids come from the
// sandbox record.
package com.elrozo.virtual.ooOOOOO0o;

import com.elrozo.virtual.client.core.VirtualCore;

public class Oo00oOooOoooO {
    private static final int MAX_USERS = 100;

    // every user id
    public static int[] Oo00oOooOoooO() {
        return VirtualCore.get().allUsers();
    }

    // the first user id without the package
    public static int o0oOoooOoo00o(String pkg) {
        return Oo00oOooOoooO(0, pkg);
    }

    // the next user id for a new copy of the package
    public static int oOO00OO0Oo0(String pkg) {
        return Oo00oOooOoooO(0, pkg);
    }

    // the first user id from userId on without the package; -1 when every slot is taken
    public static int Oo00oOooOoooO(int userId, String pkg) {
        for (int id = userId; id < MAX_USERS; id++) {
            if (!VirtualCore.get().isAppInstalledAsUser(id, pkg)) {
                return id;
            }
        }
        return -1;
    }
}
