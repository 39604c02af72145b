package com.zenberia.multispace.apps;

import com.zenberia.multispace.data.model.AppItemModel;
import com.elrozo.virtual.remote.InstalledAppInfo;

import java.util.List;

/**
 * NoOpAppManager implements every method here with empty bodies, null results or false. Callers
 * must therefore handle null from getAppItem, findAppItem and both list getters.
 */
public interface AppManager {
    // get app item
    AppItemModel getAppItem(int position);

    // find app item
    AppItemModel findAppItem(int appId, String packageName);

    List<AppItemModel> getAppItems();

    // change app item
    void swapAppItems(int fromPosition, int toPosition);

    // add app item
    void addAppItem(AppItemModel appItem);

    // load installed apps
    void loadInstalledApps(android.util.SparseArray<List<InstalledAppInfo>> callback);

    void setAppItems(List<AppItemModel> list, boolean persist);

    void refreshAppItems();

    void removeAppItem(String packageName);

    List<AppItemModel> getVisibleAppItems();

    void deleteAppItem(String packageName);

    boolean hasAppItem(int userId);
}
