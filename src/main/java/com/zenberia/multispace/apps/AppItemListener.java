/*
 * Callbacks that receive the app item model when an item is added or removed.
 */
package com.zenberia.multispace.apps;

import com.zenberia.multispace.data.model.AppItemModel;

public interface AppItemListener {
    void onAppItemAdded(AppItemModel appItem);

    void onAppItemRemoved(AppItemModel appItem);
}
