// Stand-in for the virtual-app sandbox's installed-app record (not served here).
package com.elrozo.virtual.remote;

public class InstalledAppInfo {
    public String packageName;

    public InstalledAppInfo(String packageName) {
        this.packageName = packageName;
    }
}
