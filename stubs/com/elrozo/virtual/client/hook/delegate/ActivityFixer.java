// Stand-in for the virtual-app sandbox's activity hook (not served here): the stand-in hooks
// nothing, so there is nothing to fix up.
package com.elrozo.virtual.client.hook.delegate;

import android.app.Activity;

public class ActivityFixer {
    public static void fix(Activity activity) {
    }
}
