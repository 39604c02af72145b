/*
 * Rebuilds the list of cloned app entries by reconciling stored SerialInfo records with the host
 * package manager and the virtual environment. refresh() loads the records, collects whitelisted
 * apps from every virtual user into vaApps, and restores each record that survives the checks into
 * savedApps under a "pkgName|userId" key. installedApps then receives the restored models followed
 * by virtual apps that have no record. When no record list is stored, installedApps is filled from
 * vaApps alone. saveSerialInfos writes the same storage entry that refresh reads, and
 * getInstalledApps exposes the list that each refresh clears and refills.
 */
package com.zenberia.multispace.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.util.ObjectStorage;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.remote.InstalledAppInfo;
import com.elrozo.virtual.server.pm.PackageSetting;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.AppUtil;
import com.unity3d.tools.device.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class InstalledAppManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile InstalledAppManager instance;
    private static final String TAG = "InstalledAppManager";
    /**
     * Storage name shared by refresh, which loads the records, and saveSerialInfos, which writes
     * them.
     */
    private final static String serialConfigName = "va_pkg_info_serial.cfg";

    private List<AppItemModel> installedApps = new ArrayList<>();
    private List<AppItemModel> vaApps = new ArrayList<>();
    /**
     * Keyed "pkgName|userId"; insertion order follows the stored record order, and that order
     * carries into installedApps.
     */
    private LinkedHashMap<String, AppItemModel> savedApps = new LinkedHashMap<>();
    private Context context = AppContext.getContext();
    /**
     * Both are resolved at field initialisation, so AppContext must already hold a context when
     * getInstance first runs.
     */
    private PackageManager packageManager = context.getPackageManager();

    private InstalledAppManager(){
    }

    /**
     * The fixed literal package always counts as installed. A failing VirtualCore query also
     * reports true, so the record is kept rather than dropped.
     */
    private boolean isInstalledInVirtual(String packageName) {
        if (TextUtils.equals(packageName, "webxxx.com.whatsapp")) {
            return true;
        }
        try {
            if (!VirtualCore.get().isAppInstalled(packageName)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * The installed flag comes from the caller and can differ from the record's own flag. A later
     * record with the same key replaces the model but keeps the earlier record's position in the
     * map.
     */
    private void restoreModel(AppItemModel.SerialInfo item, boolean installed) {
        AppItemModel model = new AppItemModel(item.pkgName, installed, item.userId);
        // copy some customize fields
        model.isRecommend = item.isRecommend;
        String alias = item.alias;
        if (alias != null) {
            model.alias = alias;
        }
        if (TextUtils.equals(item.pkgName, "webxxx.com.whatsapp")) {
            model.isWhatsWeb = true;
            // Reserves this record's user id in the shared allocator so nextFreeUserId will not
            // return it.
            UserIdAllocator.getInstance().markUsed(item.userId);
        }
        String key = item.pkgName + "|" + item.userId;
        savedApps.put(key, model);
    }

    /**
     * Models every whitelisted app of every virtual user as installed. An exception stops the
     * scan, and vaApps keeps whatever was added before it.
     */
    private void loadVirtualApps() {
        try {
            vaApps.clear();
            int[] userIds = com.elrozo.virtual.user.VirtualUsers.getUserIds();
            if (userIds.length > 0) {
                for (int i = 0; i < userIds.length; i++) {
                    int userId = userIds[i];
                    List<InstalledAppInfo> appList = VirtualCore.get().getInstalledApps(userId, 0);
                    if (appList != null && !appList.isEmpty()) {
                        for (InstalledAppInfo app : appList) {
                            if (!isWhitelisted(app.packageName)) continue;
                            AppItemModel model = new AppItemModel(app.packageName, true, userId);
                            // Duplicate detection relies on AppItemModel.equals.
                            if (!vaApps.contains(model)) {
                                vaApps.add(model);
                            }
                        }
                    }
                }
            } else {
                LogUtils.Logger.info(TAG, "userIds length == 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Logger.info(TAG, "get installed app list from va exception");
        }
    }

    public static InstalledAppManager getInstance() {
        if (instance == null) {
            synchronized (InstalledAppManager.class) {
                if (instance == null) {
                    instance = new InstalledAppManager();
                }
            }
        }
        return instance;
    }

    // load installed app list, checking uninstalled apps
    public void refresh() {
        if (installedApps != null && !installedApps.isEmpty()) {
            installedApps.clear();
        }
        List<AppItemModel.SerialInfo> items = null;
        // load all va serial objects
        Object object = ObjectStorage.loadObject(context, serialConfigName);
        // Only the first element's type is checked, and an empty list counts as no records.
        if (isSerialInfoList(object)) {
            items = (ArrayList<AppItemModel.SerialInfo>) object;
        }
        // get va installed apps
        loadVirtualApps();
        if (items != null) {
            // match system installed app & va apps status
            savedApps.clear();
            for (int i = 0; i < items.size(); i++) {
                final AppItemModel.SerialInfo appItem = items.get(i);
                if (appItem == null) {
                    LogUtils.Logger.info(TAG, "get item save serialInfo is null");
                    continue;
                }
                String pkgName = appItem.pkgName;
                // Records whose package left the host are dropped, unless getVirtualStatus reports
                // 0 for them.
                if (!isPackageAvailable(pkgName)) {
                    LogUtils.Logger.info(TAG, "clone " + pkgName + " sys uninstall");
                    continue;
                }
                if (!isInstalledInVirtual(pkgName)) {
                    LogUtils.Logger.info(TAG, appItem.pkgName + "(" + appItem.userId + ") va is removed");
                    // check client app status, should install by system
                    if (getVirtualStatus(pkgName) == 1 && getPackageInfo(pkgName) != null) {
                        restoreModel(appItem, false);
                    } else {
                        LogUtils.Logger.info(TAG, appItem.pkgName + "(" + appItem.userId + ") is copy apk");
                    }
                    continue;
                }
                // Records that reach this point are restored with their stored installed flag.
                if (getPackageInfo(appItem.pkgName) != null || isInstalledInVirtual(appItem.pkgName)) {
                    restoreModel(appItem, appItem.installed);
                }
            }
            // append disappeared apps
            appendDisappearedApps();
        } else {
            LogUtils.Logger.info(TAG, "get save all serialInfo is null");
            // Without records, savedApps is not cleared, and vaApps alone fills the list.
            if (!vaApps.isEmpty()) {
                installedApps.addAll(vaApps);
                LogUtils.Logger.info(TAG, "set installed app from va");
            } else {
                LogUtils.Logger.info(TAG, "get installed app from va is empty");
            }
        }
    }

    /**
     * Restored records come first, then vaApps entries that have no record under the same key.
     */
    private void appendDisappearedApps() {
        // Example: records A|0 and B|10 plus vaApps B|10 and C|0 give A|0, B|10 from the records,
        // then C|0.
        installedApps.addAll(savedApps.values());
        if (!vaApps.isEmpty()) {
            List<AppItemModel> disappearVaApps = new ArrayList<>();
            for (AppItemModel vaApp : vaApps) {
                String key = vaApp.getPackageName() + "|" + vaApp.userId;
                AppItemModel _record = savedApps.get(key);
                if (_record == null) {
                    disappearVaApps.add(vaApp);
                    LogUtils.Logger.info(TAG, vaApp.getPackageName() + "(" + vaApp.userId + ") client app disappear");
                }
            }
            if (!disappearVaApps.isEmpty()) {
                installedApps.addAll(disappearVaApps);
            }
        }
    }


    /**
     * Status 0 skips the host check; otherwise only the literal package or an app AppUtil finds
     * installed counts as available.
     */
    private boolean isPackageAvailable(String pkgName) {
        if (getVirtualStatus(pkgName) == 0) {
            return true;
        }
        if (TextUtils.equals("webxxx.com.whatsapp", pkgName)) {
            return true;
        }
        return AppUtil.isAppInstalled(pkgName);
    }


    /**
     * Accepts two fixed package names plus any package SystemInstalledAppManager supports.
     */
    private boolean isWhitelisted(String pkgName) {
        if (TextUtils.equals(pkgName, "com.google.android.play.games")) {
            return true;
        }

        if (TextUtils.equals(pkgName, "com.android.vending")) {
            return true;
        }

        if (SystemInstalledAppManager.isSupportedPackage(pkgName)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the live field, so callers see it cleared and refilled by the next refresh.
     */
    public List<AppItemModel> getInstalledApps() {
        return installedApps;
    }

    private boolean isSerialInfoList(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof List)) {
            return false;
        }
        List someList = (List) object;
        if (someList.isEmpty()) {
            return false;
        }
        if (!(someList.get(0) instanceof AppItemModel.SerialInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for the literal package and for any lookup failure, including a package the
     * host does not know.
     */
    private PackageInfo getPackageInfo(String pkgName) {
        if (TextUtils.equals(pkgName, "webxxx.com.whatsapp")) {
            return null;
        }
        try {
            return packageManager.getPackageInfo(pkgName, 0);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Only persists the list; the new records take effect on the next refresh.
     */
    public void saveSerialInfos(List<AppItemModel.SerialInfo> appInfoList) {
        ObjectStorage.saveObject(context, serialConfigName, appInfoList);
    }

    /**
     * Returns 0 only when a package setting exists with appMode 0. A missing setting or a failed
     * lookup yields 1.
     */
    private int getVirtualStatus(String pkgName) {
        PackageSetting ps = null;
        try {
            ps = VirtualCore.get().getPackageSetting(pkgName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ps != null && ps.appMode == 0) {
            return 0;
        }
        return 1;
    }
}
