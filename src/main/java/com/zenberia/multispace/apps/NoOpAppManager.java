/*
 * Provides a do-nothing app list controller as a process-wide singleton. Every method ignores its
 * arguments. The item and list getters return null, and the boolean queries isEnabled,
 * containsPackage and isAddSlot return false. All other calls return without effect, so the
 * controller reports itself disabled and holds no items.
 */
package com.zenberia.multispace.apps;

import com.zenberia.multispace.data.model.AppItemModel;
import com.elrozo.virtual.remote.InstalledAppInfo;

import java.util.List;

public class NoOpAppManager implements AppListController {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before construction has finished.
     */
    private static volatile NoOpAppManager instance;
    private int mode;

    private NoOpAppManager() {
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check, under the
     * class lock, keeps two first callers racing here from building two instances.
     */
    public static NoOpAppManager getInstance() {
        if (instance == null) {
            synchronized (NoOpAppManager.class) {
                if (instance == null)
                    instance = new NoOpAppManager();
            }
        }
        return instance;
    }


    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public AppItemModel getAppItem(int position) {
        return null;
    }

    @Override
    public AppItemModel renameAppItem(int position, String alias) {
        return null;
    }

    @Override
    public List<AppItemModel> getAppItems() {
        return null;
    }

    @Override
    public void swapAppItems(int fromPosition, int toPosition) {

    }

    @Override
    public void addAppItem(AppItemModel appItem) {

    }

    @Override
    public void loadInstalledApps(android.util.SparseArray<List<InstalledAppInfo>> installedApps) {

    }

    @Override
    public void setAppItems(List<AppItemModel> list, boolean removeOld) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public boolean containsPackage(String packageName) {
        return false;
    }

    @Override
    public void refreshAppItems() {

    }

    @Override
    public void onAppItemAdded(AppItemModel appItem) {

    }

    @Override
    public void onPackageAdded(String packageName) {

    }

    @Override
    public List<AppItemModel> getVisibleAppItems() {
        return null;
    }

    @Override
    public void onAppItemRemoved(AppItemModel appItem) {

    }

    @Override
    public void deleteAppItem(String packageName) {

    }

    @Override
    public boolean isAddSlot(int position) {
        return false;
    }

    @Override
    public void refreshApps() {

    }
}
