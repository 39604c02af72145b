package com.zenberia.multispace.application;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: sets the global context first, then starts each part.
 */
public class MultiSpaceApplication extends Application {
    private static MultiSpaceApplication instance;

    public static MultiSpaceApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        com.unity3d.tools.device.AppContext.init(this);
        com.zenberia.multispace.va.VirtualAppManager.getInstance().startVirtualCore(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.zenberia.multispace.util.crash.CrashHandler.getInstance().registerHandler();
        com.zenberia.multispace.va.VirtualAppManager.getInstance().initVirtualCore();
        if (com.unity3d.tools.device.ProcessUtils.isMainProcess()) {
            com.zenberia.multispace.apps.VaPackageManager.getInstance().startPreloadLaunchTask();
            com.zenberia.multispace.apps.VaPackageManager.getInstance().startPreloadAllTask();
            com.zenberia.multispace.apps.WallpaperCache.getInstance().startPreload();
            com.zenberia.multispace.ads.AdManager.getInstance().initAdSdk(this);
            com.zenberia.multispace.stats.StatsInitializer.getInstance().init();
            com.zenberia.multispace.config.RemoteConfigManager.getInstance().fetch();
            com.zenberia.multispace.receiver.InstallReferrerHelper.fetchInstallReferrer();
            com.zenberia.multispace.network.ServerClient.getInstance().postModuleAsync(new com.zenberia.multispace.apps.RecommendAppManager.RecommendFetchCallback());
        }
    }
}
