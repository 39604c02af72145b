// Stand-in for the virtual-app sandbox's log helper (not served here).
package com.elrozo.virtual.helper.log;

import android.util.Log;

public class SandboxLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
