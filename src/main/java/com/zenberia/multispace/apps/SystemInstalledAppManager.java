/*
 * Keeps a process-wide map from package name to one AppItemModel per package, filled from the
 * device's installed packages. loadInstalledApps lists packages through PackageManager, filters
 * them with isEligiblePackage and passes each survivor to addAppsForUsers, which builds one model
 * per virtual user. addApp keeps only the first model for each package. isEligiblePackage rejects
 * blacklisted packages, then accepts listed social packages, then rejects system and
 * updated-system apps and anything isSupportedPackage refuses. The map is guarded by synchronizing
 * on itself. markInstalled and markUninstalled change the installed flag on the stored models in
 * place.
 */
package com.zenberia.multispace.apps;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenberia.multispace.ads.proxy.ProxyConfig;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.data.model.AppItemModel;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.remote.InstalledAppInfo;
import com.unity3d.tools.device.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInstalledAppManager {

    public static final String TAG = "SystemInstalledAppManager";
    private volatile static SystemInstalledAppManager instance = null;
    /**
     * Only stored and returned; nothing here reads it to change behaviour.
     */
    private volatile boolean enabled;
    /**
     * Holds one model per package name and also serves as the lock for map access.
     */
    private final Map<String, AppItemModel> appsByPackage = new HashMap<>();
    /**
     * Filled once in the static block. Listed packages skip the system-flag and isSupportedPackage
     * checks, but not the blacklist check.
     */
    private static final List<String> socialAppPackages = new ArrayList<>();
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";
    public static final String PLAY_GAMES_PACKAGE = "com.google.android.play.games";

    static {
        socialAppPackages.add("com.tencent.mobileqq");
        socialAppPackages.add("com.tencent.qqlite");
        socialAppPackages.add("com.tencent.mm");
        socialAppPackages.add("com.facebook.katana");
        socialAppPackages.add("com.facebook.lite");
        socialAppPackages.add("com.facebook.orca");
        socialAppPackages.add("com.facebook.mlite");
        socialAppPackages.add("com.instagram.android");
        socialAppPackages.add("com.whatsapp");
        socialAppPackages.add("com.immomo.momo");
        socialAppPackages.add("com.twitter.android");
        socialAppPackages.add("com.kakao.talk");
        socialAppPackages.add("com.snapchat.android");
        socialAppPackages.add("jp.naver.line.android");
        socialAppPackages.add("com.google.android.youtube");
        socialAppPackages.add("com.google.android.gm");
        socialAppPackages.add("com.android.chrome");
        socialAppPackages.add("com.google.android.apps.plus");
        socialAppPackages.add("com.google.android.apps.photos");
        socialAppPackages.add("com.zing.zalo");
        socialAppPackages.add(PLAY_GAMES_PACKAGE);
    }

    private SystemInstalledAppManager() {
    }

    public static SystemInstalledAppManager getInstance() {
        if (instance == null) {
            synchronized (SystemInstalledAppManager.class) {
                if (instance == null) {
                    instance = new SystemInstalledAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Any exception, including a failed lookup in the virtual engine, yields false, so an unknown
     * package never counts as an ad package.
     */
    public static boolean isAdPackage(String packageName) {
        try {
            final PackageInfo packageInfo = com.elrozo.virtual.client.manager.PackageManagerClient.get().getPackageInfo(packageName, 0, 0);
            return ProxyConfig.isProxyPackage(packageInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public Map<String, AppItemModel> getAppsByPackage() {
        return appsByPackage;
    }

    /**
     * Applies the same eligibility filter as loadInstalledApps before adding.
     */
    public void addPackage(PackageInfo packageInfo, SparseArray<List<InstalledAppInfo>> installedApps) {
        if (!isEligiblePackage(packageInfo)) {
            return;
        }
        addAppsForUsers(packageInfo, installedApps);
    }

    private boolean isInstalledForUser(List<InstalledAppInfo> installedAppInfos, String pkgName) {
        // An empty name never matches, and a null or empty list means not installed for that user.
        if(TextUtils.isEmpty(pkgName)) {
            return false;
        }
        if (installedAppInfos != null && !installedAppInfos.isEmpty()) {
            for (InstalledAppInfo info : installedAppInfos) {
                if (TextUtils.equals(pkgName, info.packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void markUninstalled(AppItemModel item) {
        synchronized (appsByPackage) {
            // Looked up by package name only, so the item's user id plays no part.
            AppItemModel appItem = appsByPackage.get(item.pkgName);
            if (appItem != null) {
                appItem.installed = false;
            }
        }

    }

    public void markInstalled(List<AppItemModel> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        synchronized (appsByPackage) {
            for (AppItemModel itemModel : items) {
                AppItemModel appItem = appsByPackage.get(itemModel.pkgName);
                if (appItem != null) {
                    appItem.installed = true;
                    // The stored model takes the incoming user id, since the map holds one model
                    // per package.
                    appItem.setUserId(itemModel.userId);
                }
            }
        }
    }

    public void addAppsForUsers(PackageInfo packageInfo, SparseArray<List<InstalledAppInfo>> installedApps) {
        final ApplicationInfo info = packageInfo.applicationInfo;
        // publicSourceDir is preferred; a package with neither directory is skipped entirely.
        String sourceDir = info.publicSourceDir != null ? info.publicSourceDir : info.sourceDir;
        if (sourceDir == null) {
            return;
        }
        // Without any user data, a single not-installed model for user 0 is added.
        if (installedApps == null || installedApps.size() == 0) {
            addApp(new AppItemModel(packageInfo, false, 0));
        } else {
            // One model is built per user, but addApp keeps only the first for a package.
            // SparseArray keys iterate in ascending order, so with users 0 and 10 the map keeps
            // the user-0 model.
            for (int i = 0; i < installedApps.size(); i++) {
                int userId = installedApps.keyAt(i);
                List<InstalledAppInfo> installedAppInfos = installedApps.get(userId);
                boolean installed = isInstalledForUser(installedAppInfos, packageInfo.packageName);
                addApp(new AppItemModel(packageInfo, installed, userId));
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void loadInstalledApps(SparseArray<List<InstalledAppInfo>> installedApps) {
        Logger.i(TAG, "initSystemInstalledAppList start");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Eligible packages are added through addAppsForUsers. Because addApp skips packages
        // already mapped, a reload never replaces an existing model.
        List<PackageInfo> packageInfos = MultiSpaceApplication.getInstance().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        if (packageInfos != null && !packageInfos.isEmpty()) {
            for (PackageInfo packageInfo : packageInfos) {
                if (!isEligiblePackage(packageInfo)) {
                    continue;
                }
                addAppsForUsers(packageInfo, installedApps);
            }
        }
        Logger.i(TAG, "initSystemInstalledAppList end " + appsByPackage.size());
    }

    public AppItemModel getApp(String packageName) {
        AppItemModel appItemModel = null;
        synchronized (appsByPackage) {
            appItemModel = appsByPackage.get(packageName);
        }
        return appItemModel;
    }

    public void addApp(AppItemModel appItem) {
        if (appItem == null) {
            return;
        }
        synchronized (appsByPackage) {
            // The first model for a package wins; later ones are dropped, not swapped in.
            if (appsByPackage.get(appItem.pkgName) != null) {
                return;
            }
            appsByPackage.put(appItem.pkgName, appItem);
        }
    }

    public void removePackage(String packageName) {
        // A throwaway model carrying only the package name is enough, because removeApp keys on
        // pkgName alone.
        AppItemModel item = new AppItemModel();
        item.pkgName = packageName;
        removeApp(item);
    }

    public void removeApp(AppItemModel item) {
        if (item == null) {
            return;
        }

        synchronized (appsByPackage) {
            AppItemModel appItem = appsByPackage.get(item.pkgName);
            if (appItem == null) {
                return;
            }

            appsByPackage.remove(item.pkgName);
        }
    }

    public boolean isEligiblePackage(PackageInfo packageInfo) {
        // Checked first, so a blacklisted package is rejected even if it is on the social list.
        if (PackageBlacklist.requiresSecureEnv(packageInfo.packageName, packageInfo.applicationInfo.sourceDir)) {
            Logger.i(TAG, new Object[]{"packageName:" + packageInfo.packageName});
            return false;
        }

        // Returns before the system-flag checks, so a listed package is accepted even when
        // preinstalled.
        if (socialAppPackages.contains(packageInfo.packageName)) {
            return true;
        }

        // Preinstalled system apps are rejected here, and updated system apps by the next check.
        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return false;
        }

        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return false;
        }

        if (!isSupportedPackage(packageInfo.packageName)) {
            return false;
        }
        return true;
    }

    public static boolean isSupportedPackage(String packageName) {
        // Packages under this app's own androidx prefix are refused.
        if (packageName.startsWith("com.zenberia.multispace.androidx")) {
            return false;
        }

        // Packages in the virtual engine's shared or sandbox exclusion sets are refused.
        if (com.elrozo.virtual.ExcludedPackages.SHARED_PACKAGES.contains(packageName)) {
            return false;
        }

        if (com.elrozo.virtual.ExcludedPackages.SANDBOX_PACKAGES.contains(packageName)) {
            return false;
        }

        // A package must be launchable by the device's launcher or by the virtual engine, and must
        // then not be an ad proxy package.
        if (MultiSpaceApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName) != null
                || VirtualCore.get().isLaunchable(packageName)) {
            return !isAdPackage(packageName);
        } else {
            return false;
        }
    }

}
