/*
 * Combines item-event and app-management contracts with an enabled flag, package lookup and
 * refresh.
 */
package com.zenberia.multispace.apps;

public interface AppListController extends AppItemListener, AppManager {
    boolean isEnabled();

    void setEnabled(boolean enabled);
    boolean containsPackage(String packageName);

    void refreshApps();
}
