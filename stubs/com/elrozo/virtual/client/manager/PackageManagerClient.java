// Stand-in for the virtual-app sandbox's package-manager client (not served here): answers from
// the sandbox record and the host PackageManager.
package com.elrozo.virtual.client.manager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elrozo.virtual.client.core.VirtualCore;

public class PackageManagerClient {
    private static final PackageManagerClient INSTANCE = new PackageManagerClient();

    public static PackageManagerClient get() {
        return INSTANCE;
    }

    // package info as that user sees it; null when the user does not have the package
    public PackageInfo getPackageInfo(String pkg, int flags, int userId) {
        VirtualCore core = VirtualCore.get();
        if (!core.isAppInstalledAsUser(userId, pkg)) {
            return null;
        }
        PackageManager pm = core.getPackageManager();
        try {
            return pm.getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            String apk = core.apkPath(pkg);
            return apk == null ? null : pm.getPackageArchiveInfo(apk, flags);
        }
    }

    // the APK path the package was installed from
    public String getApkPath(String pkg, int flags, int userId) {
        return VirtualCore.get().isAppInstalledAsUser(userId, pkg) ? VirtualCore.get().apkPath(pkg) : null;
    }
}
