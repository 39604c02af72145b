package com.zenberia.multispace.apps;

import com.zenberia.multispace.data.model.AppItemModel;
import com.elrozo.virtual.remote.InstalledAppInfo;

import java.util.List;

/**
 * NoOpAppManager implements every method here with empty bodies, null results or false. Callers
 * must therefore handle null from getAppItem, renameAppItem and both list getters.
 */
public interface AppManager {
    // get app item
    AppItemModel getAppItem(int position);

    // rename app item
    AppItemModel renameAppItem(int position, String alias);

    List<AppItemModel> getAppItems();

    // change app item
    void swapAppItems(int fromPosition, int toPosition);

    // add app item
    void addAppItem(AppItemModel appItem);

    // load installed apps
    void loadInstalledApps(android.util.SparseArray<List<InstalledAppInfo>> installedApps);

    void setAppItems(List<AppItemModel> list, boolean removeOld);

    void refreshAppItems();

    void onPackageAdded(String packageName);

    List<AppItemModel> getVisibleAppItems();

    void deleteAppItem(String packageName);

    boolean isAddSlot(int position);
}
