// Stand-in for the virtual-app sandbox's installed-app record (not served here).
package com.elrozo.virtual.remote;

public class InstalledAppInfo {
    // package name
    public String oOO00OO0Oo0;

    public InstalledAppInfo(String packageName) {
        oOO00OO0Oo0 = packageName;
    }
}
