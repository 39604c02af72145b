/*
 * Singleton front for the app list that forwards most list operations to an AppListController
 * picked by mode, and ties virtual installs and uninstalls to SystemInstalledAppManager,
 * RecommendAppManager and registered listeners. Two one-shot FutureTasks preload data: the launch
 * task refreshes and enables the store, and the all-apps task loads per-user installed apps into
 * the store (only once it is enabled) and into SystemInstalledAppManager. Callers start a task
 * with startPreload*Task and then block in getPreload*, which falls back to the store's current
 * contents on timeout or failure. Installs and uninstalls run off the UI thread, and listener
 * callbacks are posted back to it.
 */
package com.zenberia.multispace.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.va.VirtualAppManager;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.user.VirtualUsers;
import com.elrozo.virtual.remote.InstallResult;
import com.elrozo.virtual.remote.InstalledAppInfo;
import com.unity3d.tools.device.LogUtils;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VaPackageManager implements AppManager {
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeType {}
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile VaPackageManager instance;
    public static final int MODE_LOCAL = 1;
    public static final int MODE_VIRTUAL = 2;

    /**
     * Nulls are ignored and duplicates rejected by addListener; the list is iterated inside
     * runnables posted to the UI thread.
     */
    private List<Listener> listeners = new ArrayList<>();
    /**
     * Refreshes the store before enabling it, so a store seen as enabled already holds its apps.
     * As a FutureTask its body runs at most once, however often startPreloadLaunchTask is called.
     */
    private FutureTask<List<AppItemModel>> preloadLaunchAppsTask = new FutureTask<>(new Callable<List<AppItemModel>>() {
        @Override
        public List<AppItemModel> call() throws Exception {
            final long s = System.currentTimeMillis();
            store.refreshApps();
            store.setEnabled(true);
            LogUtils.Logger.log("MultiSpaceApplication", "preloadLaunchAppsTask time : " + (System.currentTimeMillis() - s));
            return store.getVisibleAppItems();
        }
    });

    private FutureTask<List<AppItemModel>> preloadAllAppsTask = new FutureTask<List<AppItemModel>>(new Callable<List<AppItemModel>>() {
        @Override
        public List<AppItemModel> call() throws Exception {
            final long s = System.currentTimeMillis();
            final SparseArray<List<InstalledAppInfo>> appInfo = queryInstalledApps();
            // The store is filled only if the launch task has already enabled it, so the all-apps
            // task is meant to run after the launch task finishes; otherwise the store is skipped
            // here.
            if (store.isEnabled()) {
                loadInstalledApps(appInfo);
            }
            // SystemInstalledAppManager gets the same per-user data whatever the store state, and
            // enabling it makes isVirtualEnabled return true.
            SystemInstalledAppManager.getInstance().loadInstalledApps(appInfo);
            SystemInstalledAppManager.getInstance().setEnabled(true);
            LogUtils.Logger.log("MultiSpaceApplication",
                "preloadAllInstalledAppsTask time : "
                    + (System.currentTimeMillis() - s));
            // Returns the full item list, unlike the launch task, which returns only visible
            // items.
            return store.getAppItems();
        }
    });

    public interface Listener {
        void onAppsChanged(List<AppItemModel> appItems);

        void onPackageChanged(String packageName);

        void onDataChanged();
    }

    /**
     * Field initializers run before the constructor body, so createStore in the constructor always
     * sees MODE_LOCAL.
     */
    private int mode = MODE_LOCAL;

    private AppListController store;

    private VaPackageManager() {
        store = createStore();
    }

    public static VaPackageManager getInstance() {
        if (instance == null) {
            synchronized (VaPackageManager.class) {
                if (instance == null) {
                    instance = new VaPackageManager();
                }
            }
        }
        return instance;
    }

    /**
     * The visible list is read on the UI thread when the runnable runs, not when notifyListeners
     * is called, so listeners see the latest store state.
     */
    private void notifyListeners() {
        UiHandler.postToUi(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onAppsChanged(store.getVisibleAppItems());
                }
            }
        });
    }

    public boolean isVirtualEnabled() {
        return SystemInstalledAppManager.getInstance().isEnabled();
    }

    /**
     * Local mode yields the AppListManager singleton and virtual mode the NoOpAppManager
     * singleton; any other value throws.
     */
    public AppListController createStore() {
        if (MODE_LOCAL == mode) {
            return AppListManager.getInstance();
        } else if (MODE_VIRTUAL == mode) {
            return NoOpAppManager.getInstance();
        } else {
            throw new IllegalArgumentException("there is no " + mode + " mode");
        }
    }

    public void startPreloadLaunchTask() {
        UiHandler.runAsync(preloadLaunchAppsTask);
    }

    /**
     * Waits up to 10 seconds; if the task was never started, failed, was interrupted or timed out,
     * the error is only printed and the current visible items are returned instead.
     */
    public List<AppItemModel> getPreloadedLaunchApps() {
        try {
            return preloadLaunchAppsTask.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return store.getVisibleAppItems();
    }

    @NonNull
    public SparseArray<List<InstalledAppInfo>> queryInstalledApps() {
        SparseArray<List<InstalledAppInfo>> appInfo = new SparseArray<List<InstalledAppInfo>>();
        int[] userIds = VirtualUsers.getUserIds();
        if (userIds != null && userIds.length > 0) {
            for (int i = 0; i < userIds.length; i++) {
                appInfo.put(userIds[i], VirtualCore.get().getInstalledApps(userIds[i], 0));
            }
        }
        return appInfo;
    }

    public boolean hasLocalApps() {
        return store.isEnabled();
    }

    public void startPreloadAllTask() {
        UiHandler.runAsync(preloadAllAppsTask);
    }

    /**
     * The position is resolved at once on the calling thread, while the uninstall itself runs
     * asynchronously; a null item is ignored there.
     */
    public void uninstallAppAt(int position) {
        uninstallApp(getAppItem(position));
    }

    /**
     * Same fallback pattern as getPreloadedLaunchApps, but with a 30-second wait and the full item
     * list.
     */
    public List<AppItemModel> getPreloadAllApps() {
        try {
            return preloadAllAppsTask.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return store.getAppItems();
    }

    /**
     * The mode is stored before the store is rebuilt, so an unknown mode leaves the new mode set,
     * the old store in place, and an IllegalArgumentException thrown.
     */
    public void setMode(@ModeType int mode) {
        this.mode = mode;
        store = createStore();
    }

    public void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }
        // Removal happens only when the listener is present; a null listener returns early.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void refreshAppItems() {
        store.refreshAppItems();
    }

    @Override
    public List<AppItemModel> getVisibleAppItems() {
        return store.getVisibleAppItems();
    }

    @Override
    public void swapAppItems(int fromPosition, int toPosition) {
        store.swapAppItems(fromPosition, toPosition);
    }


    /**
     * The recommendation is added even when the package lookup fails; in that case
     * SystemInstalledAppManager is left untouched. No listeners are notified on this path.
     */
    @Override
    public void onPackageAdded(String packageName) {
        RecommendAppManager.getInstance().addRecommendedApp(packageName);
        PackageInfo pi;
        try {
             pi = MultiSpaceApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        SystemInstalledAppManager.getInstance().addPackage(pi, null);
    }

    @Override
    public void deleteAppItem(String packageName) {
        // The package leaves the system manager, the store and the recommendations before
        // listeners get a single onAppsChanged.
        SystemInstalledAppManager.getInstance().removePackage(packageName);
        store.deleteAppItem(packageName);
        RecommendAppManager.getInstance().removeRecommendedApp(packageName);
        notifyListeners();
    }

    @Override
    public List<AppItemModel> getAppItems() {
        return store.getAppItems();
    }

    @Override
    public void loadInstalledApps(SparseArray<List<InstalledAppInfo>> appInfo) {
        // Loading is followed by a refresh, so listeners are notified with rebuilt items.
        store.loadInstalledApps(appInfo);
        store.refreshAppItems();
        notifyListeners();
    }

    @Override
    public void setAppItems(List<AppItemModel> appItems, boolean isDel) {
        store.setAppItems(appItems, isDel);
    }

    @Override
    public void addAppItem(AppItemModel appItem) {
        // A single item goes through the same path as a finished install: it is marked installed,
        // added without delete, and listeners are notified, but no virtual install is performed.
        List<AppItemModel> appItems = new ArrayList<>();
        appItems.add(appItem);
        handleInstalled(appItems);
    }

    @Override
    public boolean isAddSlot(int position) {
        return store.isAddSlot(position);
    }

    /**
     * Every rename also queues an onAppsChanged refresh for all listeners.
     */
    @Override
    public AppItemModel renameAppItem(int position, String alias) {
        AppItemModel result = store.renameAppItem(position, alias);
        notifyListeners();
        return result;
    }

    /**
     * Runs on a background thread and builds copies of the given models; the originals are never
     * changed. Items that get no free user or fail to install are simply left out, and
     * handleInstalled runs even when nothing succeeded.
     */
    public void installApps(List<AppItemModel> apps) {
        UiHandler.runAsync(new Runnable() {
            @Override
            public void run() {
                List<AppItemModel> installList = new ArrayList<>();
                for (AppItemModel appItemModel : apps) {
                    // Items flagged isWhatsWeb skip VirtualCore entirely and only take the next id
                    // from UserIdAllocator.
                    if (appItemModel.isWhatsWeb) {
                        AppItemModel appItem = new AppItemModel(appItemModel);
                        int userId = UserIdAllocator.getInstance().nextFreeUserId();
                        appItem.setUserId(userId);
                        installList.add(appItem);
                        FirebaseStatistics.getInstance().sendEventWithValue("install_vapp", "package_name", appItem.getStatisPkgName());
                        continue;
                    }
                    int userId = VirtualUsers.getFreeUserId(appItemModel.pkgName);
                    // For a package already installed, a clone is added under another user,
                    // searched from the first free id. A negative result means no user is
                    // available and the item is dropped.
                    if(VirtualCore.get().isAppInstalled(appItemModel.pkgName)) {
                        userId = VirtualUsers.getFreeUserIdFrom(userId, appItemModel.pkgName);
                        if (userId >= 0) {
                            AppItemModel appItem = new AppItemModel(appItemModel);
                            appItem.setUserId(userId);
                            installList.add(appItem);
                            FirebaseStatistics.getInstance().sendEventWithValue("install_vapp", "package_name", appItem.getStatisPkgName());
                        }
                    } else {
                        // A fresh install places the package once, and the copy is recorded under
                        // user 0. The logged userId is the free id looked up earlier, not the 0
                        // stored on the copy.
                        InstallResult ir = VirtualCore.get().installPackage(appItemModel.getSourceDir(), 40);
                        if (ir != null && ir.success) {
                            LogUtils.Logger.log("VaPkgManager", "install " + appItemModel.pkgName + " userId " + userId + " success ");
                            AppItemModel appItem = new AppItemModel(appItemModel);
                            appItem.installed = true;
                            appItem.setUserId(0);
                            FirebaseStatistics.getInstance().sendEventWithValue("install_vapp", "package_name", appItem.getStatisPkgName());
                            installList.add(appItem);
                        } else {
                            LogUtils.Logger.log("VaPkgManager", "install " + appItemModel.pkgName + " userId " + userId + " fail " + (ir == null ? "unknown" : ir.error));
                        }
                    }
                }

                handleInstalled(installList);
            }
        });
    }

    @Override
    public AppItemModel getAppItem(int position) {
        return store.getAppItem(position);
    }

    /**
     * The item is marked uninstalled and removed from the store before the virtual uninstall runs,
     * then the list is refreshed. SystemInstalledAppManager is told only when no other user's copy
     * of the same package remains in the store.
     */
    public void uninstallApp(final AppItemModel item) {
        UiHandler.runAsync(new Runnable() {
            @Override
            public void run() {
                if (item != null) {
                    item.installed = false;
                    store.onAppItemRemoved(item);

                    VirtualAppManager.getInstance().uninstallAppAsUser(item.getPackageName(), item.userId);
                    refreshAppItems();
                    if (!store.containsPackage(item.pkgName)) {
                        SystemInstalledAppManager.getInstance().markUninstalled(item);
                    }
                    notifyListeners();
                    FirebaseStatistics.getInstance().sendEventWithValue("uninstall_vapp", "package_name", item.getStatisPkgName());
                }
            }
        });
    }

    private void handleInstalled(final List<AppItemModel> models) {
        // The size is logged on the calling thread before anything is posted.
        LogUtils.Logger.log("VaPkgManager", "install done size " + models.size());
        UiHandler.postToUi(new Runnable() {
            @Override
            public void run() {
                // Only a non-empty list is marked installed, but setAppItems, the refresh and both
                // kinds of listener callback run for an empty list too.
                if (models != null && !models.isEmpty()) {
                    SystemInstalledAppManager.getInstance().markInstalled(models);
                }
                setAppItems(models, false);
                store.refreshAppItems();
                notifyListeners();

                // onDataChanged is called directly here, while the onAppsChanged calls from
                // notifyListeners are posted as a separate runnable.
                for (Listener listener : listeners) {
                    listener.onDataChanged();
                }
            }
        });
    }
}
