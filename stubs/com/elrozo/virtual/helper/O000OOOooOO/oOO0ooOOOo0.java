// Stand-in for the virtual-app sandbox's log helper (not served here).
package com.elrozo.virtual.helper.O000OOOooOO;

import android.util.Log;

public class oOO0ooOOOo0 {
    public static void Oo00oOooOoooO(String tag, String msg) {
        Log.d(tag, msg);
    }
}
