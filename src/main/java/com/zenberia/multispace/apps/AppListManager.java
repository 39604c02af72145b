/*
 * Keeps one process-wide, ordered list of AppItemModel entries. The list is filled in three ways:
 * refreshApps copies it from InstalledAppManager, loadInstalledApps builds it from a per-user
 * SparseArray of installed app info, and setAppItems merges in a caller's list. loadInstalledApps
 * keeps only entries that pass SystemInstalledAppManager's eligibility check. Every mutation locks
 * on the list object itself. refreshAppItems then sends each entry's serial info back to
 * InstalledAppManager and rebuilds UserIdAllocator's used ids. getAppItems is separate: it builds
 * a fresh list from RecommendAppManager and SystemInstalledAppManager and never reads or changes
 * the stored list.
 */
package com.zenberia.multispace.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.data.model.AppItemModel;
import com.elrozo.virtual.remote.InstalledAppInfo;
import com.unity3d.tools.device.AppUtil;
import com.unity3d.tools.device.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppListManager implements AppListController {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private volatile static AppListManager instance;
    /**
     * The list order is the position order used by swapAppItems, renameAppItem and getAppItem. The
     * list object also serves as the lock for every mutation.
     */
    private final List<AppItemModel> apps = new ArrayList<>();
    /**
     * Only stored and returned here; nothing in this class reads it to change behaviour.
     */
    private volatile boolean enabled;

    private AppListManager() {
    }

    /**
     * Removes the placeholder only when it is the last element; a placeholder anywhere else stays.
     * Callers in this class already hold the list lock when they call it.
     */
    private void removeAddSymbolItem() {
        if (apps.size() == 0) {
            return;
        }
        synchronized (apps) {
            AppItemModel item = apps.get(apps.size() - 1);
            if (item.isAddSymbol) {
                apps.remove(item);
            }
        }
    }

    public static AppListManager getInstance() {
        if (instance == null) {
            synchronized (AppListManager.class) {
                if (instance == null) {
                    instance = new AppListManager();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onAppItemRemoved(AppItemModel item) {
        // Null is ignored. contains and remove go by AppItemModel.equals, so an equal but distinct
        // object removes the stored entry, and only its first occurrence.
        if (item == null) {
            return;
        }
        synchronized (apps) {
            if (apps.contains(item)) {
                apps.remove(item);
            }
        }

    }

    @Override
    public void onAppItemAdded(AppItemModel item) {
        // Entries equal to one already present are skipped; new ones are appended at the end.
        synchronized (apps) {
            if (!apps.contains(item)) {
                apps.add(item);
            }
        }
    }

    @Override
    public void addAppItem(AppItemModel item) {
    }

    @Override
    public void onPackageAdded(String pkgName) {
    }

    @Override
    public void refreshApps() {
        // Clearing and refilling happen in two separate locked sections, so the list is briefly
        // empty in between.
        synchronized (apps) {
            if (!apps.isEmpty()) {
                apps.clear();
            }
        }
        // InstalledAppManager is refreshed before its list is read, so the copy reflects that
        // refresh.
        InstalledAppManager.getInstance().refresh();
        List<AppItemModel> installedApps = InstalledAppManager.getInstance().getInstalledApps();
        synchronized (apps) {
            this.apps.addAll(installedApps);
            onAppsChanged();
        }
    }

    @Override
    public void refreshAppItems() {
        // Serial infos are gathered under the lock and saved after it is released, so the lock is
        // not held while saving.
        List<AppItemModel.SerialInfo> serialInfos = new ArrayList<>();
        synchronized (apps) {
            // The allocator is cleared and then marked only with the user ids of
            // "webxxx.com.whatsapp" items. Ids of all other entries are not recorded.
            UserIdAllocator.getInstance().clear();
            for (int i = 0; i < apps.size(); i++) {
                AppItemModel item = apps.get(i);
                serialInfos.add(item.getSerialInfo());
                if (TextUtils.equals(item.getPackageName(), "webxxx.com.whatsapp")) {
                    UserIdAllocator.getInstance().markUsed(item.getUserId());
                }
            }
        }
        InstalledAppManager.getInstance().saveSerialInfos(serialInfos);
    }

    @Override
    public List<AppItemModel> getVisibleAppItems() {
        // Returns the live list itself, so callers see and share every later change.
        return apps;
    }

    @Override
    public void deleteAppItem(String packageName) {
        synchronized (apps) {
            // Removes every entry with the package, whatever its user id.
            Iterator<AppItemModel> iterator = apps.iterator();
            while (iterator.hasNext()) {
                AppItemModel item = iterator.next();
                if (TextUtils.equals(packageName, item.pkgName)) {
                    iterator.remove();
                }
            }
        }
    }

    // Moves the item at startPos to endPos, shifting the items in between.
    @Override
    public void swapAppItems(int startPos, int endPos) {
        // Example with [A,B,C,D], start 1 and end 3: swapping (1,2) gives [A,C,B,D], then swapping
        // (2,3) gives [A,C,D,B], so B lands at 3 and C and D each move up one. Equal positions
        // leave the list unchanged. An out-of-range startPos throws IndexOutOfBoundsException from
        // get.
        final AppItemModel item = apps.get(startPos);
        if (startPos < endPos) {
            int i = startPos;
            while (i < endPos) {
                Collections.swap(apps, i, i + 1);
                i++;
            }
        } else if (startPos > endPos) {
            for (int i = startPos; i > endPos; i--) {
                Collections.swap(apps, i, i - 1);
            }
        }
        apps.set(endPos, item);
    }

    @Override
    public List<AppItemModel> getAppItems() {
        // The result has recommended entries first, in RecommendAppManager order, then the
        // remaining SystemInstalledAppManager entries in HashMap iteration order.
        List<AppItemModel> recommendedVirtualAppItems = new ArrayList<>();
        List<AppItemModel> generalVirtualAppItems = new ArrayList<>();
        List<AppItemModel> virtualAppItems = new ArrayList<>();
        List<AppItemModel> recommendApps = RecommendAppManager.getInstance().getRecommendedApps();
        for (AppItemModel rc : recommendApps) {
            if (AppUtil.isAppInstalled(rc.getPackageName())) {
                // For an installed com.whatsapp with the flag on, a web model is placed just
                // before the regular WhatsApp entry.
                if ((TextUtils.equals(rc.getPackageName(), "com.whatsapp") && FeatureFlags.isWhatsWebEnabled())) {
                    AppItemModel item = UserIdAllocator.getInstance().createWhatsWebModel("webxxx.com.whatsapp");
                    recommendedVirtualAppItems.add(item);
                }
                AppItemModel appItem = SystemInstalledAppManager.getInstance().getApp(rc.getPackageName());
                if (appItem != null) {
                    // The flag is set on the model held in SystemInstalledAppManager's map, so
                    // other holders of that object see it too.
                    appItem.isRecommend = true;
                    recommendedVirtualAppItems.add(appItem);
                }
            }
        }
        Collection<AppItemModel> sysSpaceApps = SystemInstalledAppManager.getInstance().getAppsByPackage().values();
        for (AppItemModel sysItem : sysSpaceApps) {
            // Recommended packages are excluded here. A recommended package that fails the
            // isAppInstalled check above therefore appears in neither part.
            if (!RecommendAppManager.getInstance().isRecommendedPackage(sysItem.pkgName)) {
                generalVirtualAppItems.add(sysItem);
            }
        }
        virtualAppItems.addAll(recommendedVirtualAppItems);
        virtualAppItems.addAll(generalVirtualAppItems);
        return virtualAppItems;
    }

    /**
     * Linear scan without the lock; it returns the first match regardless of user id, or null.
     */
    public AppItemModel findApp(String packageName) {
        for (AppItemModel app : apps) {
            if (TextUtils.equals(packageName, app.getPackageName())) {
                return app;
            }
        }
        return null;
    }

    @Override
    public boolean isAddSlot(int index) {
        // Any index outside the list, negative included, counts as an add slot. Inside the list,
        // only a placeholder entry does.
        if (index >= 0 && index < apps.size()) {
            AppItemModel item = apps.get(index);
            if (item.isAddSymbol) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void loadInstalledApps(SparseArray<List<InstalledAppInfo>> installedApps) {
        Logger.i("SuperBoostApplicatoin", "updateItemModel");
        synchronized (apps) {
            // The trailing placeholder is removed before new entries are appended, and this method
            // does not add it back.
            removeAddSymbolItem();
            // Counts every reported InstalledAppInfo across all users, including ones skipped
            // below. The later cleanup pass runs only when the list holds more entries than this
            // count.
            int appNum = 0;
            for (int i = 0; i < installedApps.size(); i++) {
                int userId = installedApps.keyAt(i);
                List<InstalledAppInfo> appInfos = installedApps.get(userId);
                for (InstalledAppInfo appInfo : appInfos) {
                    appNum++;
                    AppItemModel item = new AppItemModel(appInfo.packageName, true, userId);
                    // A new entry is added only if no equal entry exists, the package is installed
                    // on the device and SystemInstalledAppManager accepts it. A
                    // NameNotFoundException is printed and that package is skipped.
                    if (apps.indexOf(item) == -1) {
                        if (AppUtil.isAppInstalled(appInfo.packageName)) {
                            PackageManager pm = MultiSpaceApplication.getInstance().getPackageManager();
                            try {
                                PackageInfo packInfo = pm.getPackageInfo(appInfo.packageName, 0);
                                if (packInfo == null) {
                                    // Moves on to the next app info; the rest of the list is not
                                    // affected.
                                    continue;
                                }
                                if (SystemInstalledAppManager.getInstance().isEligiblePackage(packInfo)) {
                                    apps.add(item);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

            }
            // Drop items whose user is no longer among the installed users.
            if (apps.size() > appNum) {
                Iterator<AppItemModel> iterator = apps.iterator();
                while (iterator.hasNext()) {
                    AppItemModel appItem = iterator.next();
                    // An entry is kept when its userId equals any key in installedApps; its
                    // package is not consulted. Example: with keys 0 and 10, an entry for user 10
                    // is kept and an entry for user 5 is removed.
                    boolean isUninstalled = true;
                    for (int i = 0; i < installedApps.size(); i++) {
                        int userId = installedApps.keyAt(i);
                        if (appItem.userId == userId) {
                            isUninstalled = false;
                            break;
                        }
                        List<InstalledAppInfo> installedAppInfos = installedApps.get(userId);
                        for (InstalledAppInfo appInfo : installedAppInfos) {
                            if (TextUtils.equals(appItem.pkgName, appInfo.packageName) && appItem.userId == userId) {
                                isUninstalled = false;
                                break;
                            }
                        }
                    }
                    if (isUninstalled) {
                        iterator.remove();
                    }
                }

            }
        }
        // Both calls run after the lock is released; refreshAppItems takes the lock again to
        // snapshot the list.
        onAppsChanged();
        refreshAppItems();
    }

    @Override
    public void setAppItems(List<AppItemModel> apps, boolean removeOld) {
        // With removeOld the list is rebuilt from the incoming items. Without it, an incoming item
        // replaces an equal one in place and keeps its position; otherwise it is appended. A null
        // list only clears, when removeOld is set, and notifies.
        synchronized (this.apps) {
            if (removeOld) {
                this.apps.clear();
            }
            removeAddSymbolItem();
            if (apps != null) {
                for (AppItemModel app : apps) {
                    int index = this.apps.indexOf(app);
                    if (index != -1) {
                        this.apps.set(index, app);
                    } else {
                        this.apps.add(app);
                    }
                }
            }
            onAppsChanged();
        }
    }

    @Override
    public AppItemModel renameAppItem(int position, String alias) {
        // getAppItem throws for an out-of-range position before anything changes. The alias is set
        // on the stored object, so the set call below writes that same reference back.
        AppItemModel item = getAppItem(position);
        if (item != null) {
            item.alias = alias;
        }
        synchronized (apps) {
            apps.set(position, item);
        }
        return item;
    }

    @Override
    public AppItemModel getAppItem(int index) {
        return apps.get(index);
    }

    @Override
    public boolean containsPackage(String packageName) {
        // Matches the package under any user id.
        synchronized (apps) {
            for (AppItemModel app : apps) {
                if (TextUtils.equals(app.pkgName, packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onAppsChanged() {
    }

}
