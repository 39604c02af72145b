package com.zenberia.multispace.ads.proxy;

import com.zenberia.multispace.ads.AdManager;
import com.unity3d.tools.device.LogUtils.Logger;

/**
 * Inserts served inside the cloned proxy app. The sandbox here runs no clone, so no proxy ad ever
 * loads: loads and shows report failure and the priority chain moves on to the next source.
 */
public class VirtualAdManager {
    private static final VirtualAdManager INSTANCE = new VirtualAdManager();

    public static VirtualAdManager getInstance() {
        return INSTANCE;
    }

    public void preloadInsert(String source, String fbId, String scene, AdManager.LoadCallback callback) {
        Logger.d("AdMgr", "proxy insert unavailable " + source + " " + scene, fbId);
        AdManager.invokeFailure(callback);
    }

    public void showInsert(String source, String fbId, String scene, boolean fromMain, AdManager.ShowCallback callback) {
        if (callback != null) callback.onFailed();
    }

    public boolean isInsertEnabled(String source, String fbId, String scene) {
        return false;
    }
}
