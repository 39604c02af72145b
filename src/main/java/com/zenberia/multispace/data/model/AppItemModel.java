/*
 * Describes one app as it appears inside a given virtual user: its package, display name, icon and
 * a per-user alias such as Chat(1). The name and icon are filled either at construction or lazily
 * by the getters. They come from the host package manager, from VirtualCore's per-user package
 * data, or from the APK archive when VirtualCore reports that a 32-bit plugin is needed. Two items
 * are equal when class, package name and user id match, and SerialInfo carries a Serializable
 * subset of the fields.
 */
package com.zenberia.multispace.data.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zenberia.multispace.R;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.manager.PackageManagerClient;
import com.elrozo.virtual.server.pm.PackageSetting;
import com.unity3d.tools.device.AppContext;

import java.io.Serializable;

public class AppItemModel {

    public String pkgName;

    public boolean installed;

    public String appName;

    public boolean isAddSymbol;

    public boolean isStart;

    public boolean isRecommend;

    public boolean isWhatsWeb;

    public Drawable drawable;

    public int userId;

    public String alias;

    /**
     * Snapshot built by getSerialInfo; it leaves out appName, drawable and every flag except
     * installed and isRecommend.
     */
    public static class SerialInfo implements Serializable {
        private final static long serialVersionUID = 461370158495910886L;
        public String pkgName;

        public boolean installed;

        public boolean isRecommend;

        public int userId;

        public String alias;

        public SerialInfo(String pkgName, boolean installed, boolean isRecommend, int userId,
                          String alias) {
            this.pkgName = pkgName;
            this.installed = installed;
            this.isRecommend = isRecommend;
            this.userId = userId;
            this.alias = alias;
        }
    }

    public AppItemModel() {
    }

    /**
     * Copies every field but alias, then recomputes alias from the copied userId and appName.
     */
    public AppItemModel(AppItemModel model) {
        pkgName = model.pkgName;
        appName = model.appName;
        installed = model.installed;
        isStart = model.isStart;
        isAddSymbol = model.isAddSymbol;
        isRecommend = model.isRecommend;
        isWhatsWeb = model.isWhatsWeb;
        drawable = model.drawable;
        userId = model.userId;

        alias = getAppNameWithUid(getShowUid());
    }

    public AppItemModel(String pkgName, boolean installed, int userId) {
        this.pkgName = pkgName;
        this.installed = installed;
        this.isStart = false;
        this.isAddSymbol = false;
        this.isRecommend = false;
        this.isWhatsWeb = false;

        // Name and icon are resolved before userId is set because their lookups depend only on
        // pkgName; alias needs userId, so it comes last.
        initAppName(null);
        initLogoDrawable(null);

        this.userId = userId;
        this.alias = getAppNameWithUid(getShowUid());
    }

    public AppItemModel(PackageInfo packageInfo, boolean installed, int userId) {
        this.pkgName = packageInfo.packageName;
        this.installed = installed;
        this.isStart = false;
        this.isAddSymbol = false;
        this.isRecommend = false;
        this.isWhatsWeb = false;

        initAppName(packageInfo);
        initLogoDrawable(packageInfo);

        this.userId = userId;
        this.alias = getAppNameWithUid(getShowUid());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Comparing classes rather than using instanceof means an AddAppItemModel never equals a
        // plain AppItemModel with the same package and user.
        if (null == object || getClass() != object.getClass()) {
            return false;
        }

        AppItemModel o = (AppItemModel) object;

        if (userId != o.userId) {
            return false;
        }

        return pkgName.equals(o.pkgName);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares; e.g. userId 1 adds 1 to 31 times the
        // package hash.
        return 31 * pkgName.hashCode() + userId;
    }

    public void initAppName(PackageInfo packageInfo) {
        // The Whats Web entry gets a fixed name and never queries any package manager.
        if (TextUtils.equals(pkgName, "webxxx.com.whatsapp")) {
            appName = "Whats Web";
            return;
        }

        PackageManager packageManager = MultiSpaceApplication.getInstance().getPackageManager();

        try {
            // When this check holds, load32BitAppInfo sets both appName and drawable from the
            // archive.
            if (VirtualCore.get().needs32BitPlugin(pkgName)) {
                load32BitAppInfo();
                return;
            }

            PackageSetting setting = VirtualCore.get().getPackageSetting(pkgName);
            PackageInfo info = null;

            // With no setting, or a nonzero appMode, the label comes from the host package
            // manager. Otherwise it comes from the first user id that VirtualCore reports.
            if (setting == null || setting.appMode != 0) {
                info = packageManager.getPackageInfo(pkgName, 0);
            } else {
                int[] userIds = VirtualCore.get().getInstalledUsers(pkgName);
                if (userIds.length > 0) {
                    info = PackageManagerClient.get().getPackageInfo(pkgName, 0, userIds[0]);
                }
            }

            // Any failed lookup, whether it throws or yields null, leaves appName unchanged;
            // exceptions are printed and swallowed.
            if (null != info) {
                appName = info.applicationInfo.loadLabel(packageManager).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initLogoDrawable(PackageInfo packageInfo) {
        PackageManager packageManager = MultiSpaceApplication.getInstance().getPackageManager();

        // For Whats Web the icon is taken from the host's com.whatsapp package. If that package is
        // not installed, the lookup throws and the bundled ic_whatsweb drawable is used instead.
        if (TextUtils.equals(pkgName, "webxxx.com.whatsapp")) {
            try {
                packageInfo = packageManager.getPackageInfo("com.whatsapp", 0);
                drawable = packageInfo.applicationInfo.loadIcon(packageManager);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null == drawable) {
                drawable = AppContext.getContext().getDrawable(R.drawable.ic_whatsweb);
            }
            return;
        }

        try {

            // This uses the same source selection as initAppName; in the 32-bit case
            // load32BitAppInfo also overwrites appName.
            if (VirtualCore.get().needs32BitPlugin(pkgName)) {
                load32BitAppInfo();
                return;
            }

            PackageSetting setting = VirtualCore.get().getPackageSetting(pkgName);
            PackageInfo info = null;

            if (setting == null || setting.appMode != 0) {
                info = packageManager.getPackageInfo(pkgName, 0);
            } else {
                int[] userIds = VirtualCore.get().getInstalledUsers(pkgName);
                if (userIds.length > 0) {
                    info = PackageManagerClient.get().getPackageInfo(pkgName, 0, userIds[0]);
                }
            }

            if (null != info) {
                drawable = info.applicationInfo.loadIcon(packageManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the name and icon straight from the APK of the first installed virtual user; with no
     * user or no path, both fields stay as they were.
     */
    private void load32BitAppInfo() {
        int[] userids = VirtualCore.get().getInstalledUsers(pkgName);

        if (userids.length <= 0) {
            return;
        }

        final String apkPath = PackageManagerClient.get().getApkPath(pkgName, 0, userids[0]);

        if (TextUtils.isEmpty(apkPath)) {
            return;
        }

        PackageManager packageManager = MultiSpaceApplication.getAppContext().getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(apkPath, 0);
        try {
            // Pointing sourceDir and publicSourceDir at the archive lets the package manager load
            // the label and icon resources from that file; a null archive result throws here and
            // is caught.
            info.applicationInfo.sourceDir = apkPath;
            info.applicationInfo.publicSourceDir = apkPath;
            appName = packageManager.getApplicationLabel(info.applicationInfo).toString();
            drawable = packageManager.getApplicationIcon(info.applicationInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getPackageName() {
        return pkgName;
    }

    public String getStatisPkgName() {
        // For example, package com.example.chat with userId 0 yields "com.example.chat - 1".
        return String.format("%s - %d", getPackageName(), getShowUid());
    }

    public String getAppName() {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }

        initAppName(null);

        return appName;
    }

    public String getAppNameWithUid(int showUid) {
        // Builds the name plus the 1-based number, e.g. appName Chat and showUid 2 give Chat(2);
        // an empty name triggers one lookup first.
        String uidSymbol = "(" + showUid + ")";

        if (!TextUtils.isEmpty(appName)) {
            return appName + uidSymbol;
        }

        initAppName(null);

        return appName + uidSymbol;
    }

    public String getSourceDir() {
        // Looks only at the host package manager, so it returns null when the package is not
        // installed on the host.
        String path = null;
        PackageManager packageManager = MultiSpaceApplication.getInstance().getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            path = packageInfo.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return path;
    }

    public String getAlias() {
        // The alias is computed once and cached; setUserId and the constructors refresh it.
        if (TextUtils.isEmpty(alias)) {
            alias = getAppNameWithUid(getShowUid());
        }

        return alias;
    }

    public Drawable getLogoDrawable() {
        if (null != drawable) {
            return drawable;
        }

        // This is a lazy lookup, and the result may still be null if every source fails.
        initLogoDrawable(null);

        return drawable;
    }

    public int getUserId() {
        return userId;
    }

    public SerialInfo getSerialInfo() {
        return new SerialInfo(getPackageName(), installed, isRecommend, userId, alias);
    }

    public void setUserId(int userId) {
        this.userId = userId;
        // The alias embeds the user number, so it must be rebuilt whenever userId changes.
        this.alias = getAppNameWithUid(getShowUid());
    }

    public int getShowUid() {
        // Converts the 0-based userId to the 1-based number shown to users, e.g. 0 becomes 1.
        return userId + 1;
    }

}
