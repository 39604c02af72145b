// Stand-in for the virtual-app sandbox's package setting (not served here).
package com.elrozo.virtual.server.pm;

public class PackageSetting {
    // 0: an APK file the host does not have installed; 1: runs the host's installed APK
    public int appMode;
    // install mode, compared with 0 and 1 by the callers
    public int ooOOOOO0o;
    // installed for the host's own ABI (always, under the stand-in)
    public boolean o0OooOoo00o = true;

    public PackageSetting(int source) {
        appMode = source;
    }
}
