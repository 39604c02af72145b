// Stand-in for the virtual-app sandbox's 32-bit plugin helper (not served here): the plugin runs
// no apps under the stand-in, so it has no tasks.
package com.elrozo.virtual.server.bit64;

import android.app.ActivityManager;

import java.util.ArrayList;
import java.util.List;

public class V32BitPluginHelper {
    // the plugin's running tasks, at most max
    public static List<ActivityManager.RunningTaskInfo> getRunningTasks(int max) {
        return new ArrayList<>();
    }
}
