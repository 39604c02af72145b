/*
 * Starts the app in two phases. attachBaseContext stores the instance, sets the global context and
 * starts the sandbox core before anything else. onCreate then registers the crash handler and
 * initialises the core in every process. Only the main process goes on to start the preloads, the
 * ad SDK, statistics, the remote config fetch, the install referrer and the recommend fetch.
 */
package com.zenberia.multispace.application;

import android.app.Application;
import android.content.Context;

import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.ProcessUtils;
import com.zenberia.multispace.ads.AdManager;
import com.zenberia.multispace.apps.RecommendAppManager;
import com.zenberia.multispace.apps.VaPackageManager;
import com.zenberia.multispace.apps.WallpaperCache;
import com.zenberia.multispace.config.RemoteConfigManager;
import com.zenberia.multispace.network.ServerClient;
import com.zenberia.multispace.receiver.InstallReferrerHelper;
import com.zenberia.multispace.stats.StatsInitializer;
import com.zenberia.multispace.util.crash.CrashHandler;
import com.zenberia.multispace.va.VirtualAppManager;

/**
 * The app's Application: sets the global context first, then starts each part. The Whats Web
 * slots run in their own processes, where only the crash handler and the sandbox start.
 */
public class MultiSpaceApplication extends Application {
    /**
     * Set in attachBaseContext and null before it, so getInstance and getAppContext return null if
     * called any earlier.
     */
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
        // Assigned before AppContext.init and startVirtualCore, so getInstance already returns
        // this app while they run.
        instance = this;
        AppContext.init(this);
        // Runs before onCreate and gets the raw base context rather than this Application.
        VirtualAppManager.getInstance().startVirtualCore(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so that crashes in every later start-up step reach it.
        CrashHandler.getInstance().registerHandler();
        VirtualAppManager.getInstance().initVirtualCore();
        // Every other process stops here, after the crash handler and core init.
        if (ProcessUtils.isMainProcess()) {
            VaPackageManager.getInstance().startPreloadLaunchTask();
            VaPackageManager.getInstance().startPreloadAllTask();
            WallpaperCache.getInstance().startPreload();
            AdManager.getInstance().initAdSdk(this);
            StatsInitializer.getInstance().init();
            RemoteConfigManager.getInstance().fetch();
            InstallReferrerHelper.fetchInstallReferrer();
            ServerClient.getInstance().postModuleAsync(new RecommendAppManager.RecommendFetchCallback());
        }
    }
}
