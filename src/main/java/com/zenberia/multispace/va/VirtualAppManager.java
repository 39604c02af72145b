/*
 * Lazily created singleton that sets up the sandbox core and wraps its install, launch,
 * update-check and uninstall calls for the UI. startVirtualCore passes a VirtualAppConfig to
 * VirtualCore.startup. initVirtualCore initializes the core, installs a crash callback in main and
 * clone processes, and registers a package receiver in the server process. Install and launch work
 * runs through UiHandler.runInBackground, and each result is posted to an InstallCallback with
 * UiHandler.runOnUiThread. The config field is created on first use by startVirtualCore or
 * getConfig and shared after that.
 */
package com.zenberia.multispace.va;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.ui.AppUninstallReceiver;
import com.zenberia.multispace.util.crash.CrashHandler;
import com.elrozo.virtual.client.ClientProcess;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.core.CrashCallback;
import com.elrozo.virtual.client.manager.PackageManagerClient;
import com.elrozo.virtual.helper.log.SandboxLog;
import com.elrozo.virtual.remote.InstallResult;
import com.elrozo.virtual.server.pm.PackageSetting;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.analytics.FirebaseStatistics;

import java.util.Arrays;
import java.util.List;

public class VirtualAppManager {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile VirtualAppManager instance;
    /**
     * Packages in this list get false as the last launch argument in launchApp; all others get
     * true.
     */
    public static final List<String> fallbackPackages = Arrays.asList("com.whatsapp", "com.instagram.android");

    private VirtualAppConfig config;

    private VirtualAppManager() {

    }

    public static VirtualAppManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check, under the lock,
        // stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (VirtualAppManager.class) {
                if (instance == null) {
                    instance = new VirtualAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Listens for package added and removed broadcasts with an AppUninstallReceiver. The "package"
     * data scheme is needed for those broadcasts to match the filter.
     */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        Context context = VirtualCore.get().getContext();
        context.registerReceiver(new AppUninstallReceiver(), filter);
    }

    public void initVirtualCore() {
        // Same guard as startVirtualCore: an isolated process sets nothing up.
        if (Process.isIsolated()) return;
        final VirtualCore core = VirtualCore.get();
        core.initialize();
        // The crash callback is installed only in main and clone processes; other processes get
        // none here.
        if (core.isMainProcess() || core.isCloneProcess()) {
            core.setCrashCallback(new CrashCallback() {
                @Override
                public void onUncaughtException(Thread thread, Throwable throwable) {
                    // An uncaught exception is written with code 20000 and the current package,
                    // its version and bitness ("64" or "32"), then the process exits with status
                    // 0.
                    CrashHandler.getInstance().writeReport(throwable, 20000,
                            ClientProcess.get().getCurrentPackage(),
                            ClientProcess.get().getCurrentPackageVersion(),
                            Process.is64Bit() ? "64" : "32");
                    // For com.whatsapp, the app is also killed with user id -1 before the exit.
                    if (ClientProcess.get() != null
                            && "com.whatsapp".equals(ClientProcess.get().getCurrentPackage()))
                        VirtualCore.get().killApp("com.whatsapp", -1);
                    System.exit(0);
                }

                @Override
                public void onError(Throwable e) {
                    // Non-fatal errors use code 10000. The main process reports under the host
                    // package name and version "6"; other processes report under the running clone
                    // package.
                    if (core.isMainProcess()) {
                        CrashHandler.getInstance().writeReport(e, 10000,
                                "com.zenberia.multispace.androidx",
                                "6",
                                Process.is64Bit() ? "64" : "32");
                    } else {
                        CrashHandler.getInstance().writeReport(e, 10000,
                                ClientProcess.get().getCurrentPackage(),
                                ClientProcess.get().getCurrentPackageVersion(),
                                Process.is64Bit() ? "64" : "32");
                    }
                }
            });
        }
        if (core.isServerProcess()) {
            registerPackageReceiver();
        }
    }

    public void startVirtualCore(Context context) {
        // An isolated process returns before config is created, so config stays null until
        // getConfig is called.
        if (Process.isIsolated()) return;
        try {
            if (config == null) {
                config = new VirtualAppConfig();
            }
            VirtualCore.get().startup(context, config);
        } catch (Throwable throwable) {
            // Startup failures are printed and passed to CrashHandler.uncaughtException with a
            // null thread, rather than thrown to the caller.
            throwable.printStackTrace();
            CrashHandler.getInstance().uncaughtException(null, throwable);
        }
    }

    /**
     * Appends a 1-based count. ("Chat", 0) gives "Chat - 1" and ("Chat", 2) gives "Chat - 3".
     */
    private String formatAppTitle(String originalTitle, int appCount) {
        return String.format("%s - %d", originalTitle, appCount + 1);
    }


    public void uninstallAppAsUser(String packageName, int userId) {
        VirtualCore.get().uninstallPackageAsUser(packageName, userId);
    }

    /**
     * Returns true early when the package is not in the sandbox, when its appMode is 0, or when
     * ooOOOOO0o is 0 or 1 while o0OooOoo00o is false in a 64-bit process. Otherwise it compares
     * the device copy with the sandbox copy.
     */
    public boolean isUpdateAvailable(String packageName, int userId) {
        if (!VirtualCore.get().isAppInstalled(packageName)) {
            return true;
        }
        PackageSetting packageSetting = VirtualCore.get().getPackageSetting(packageName);
        if (packageSetting != null && packageSetting.appMode == 0) {
            return true;
        }

        if (packageSetting != null &&
                (0 == packageSetting.ooOOOOO0o || 1 == packageSetting.ooOOOOO0o)) {
            if (!packageSetting.o0OooOoo00o && Process.is64Bit()) {
                return true;
            }
        }

        // A package missing from the device gives false, so nothing newer can be reported for it.
        PackageInfo systemPackageInfo = null;
        try {
            systemPackageInfo = MultiSpaceApplication
                    .getInstance()
                    .getPackageManager()
                    .getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (systemPackageInfo == null) {
            SandboxLog.d("VaManager", "system packageInfo is null " + packageName);
            return false;
        }
        // Only the first installed user's package info is compared; a package with no installed
        // users gives false.
        int[] userIds = VirtualCore.get().getInstalledUsers(packageName);
        if (userIds.length > 0) {
            PackageInfo vaPackageInfo = PackageManagerClient.get().getPackageInfo(packageName, 0, userIds[0]);
            if (vaPackageInfo == null) {
                SandboxLog.d("VaManager", "va packageInfo is null " + packageName);
                return false;
            }
            // The comparison is strictly greater. Device versionCode 120 over sandbox 110 gives
            // true; 110 over 110 gives false.
            return systemPackageInfo.versionCode > vaPackageInfo.versionCode;
        } else {
            return false;
        }
    }

    /**
     * Lazily creates the same config as startVirtualCore, so after first use both work with one
     * VirtualAppConfig object.
     */
    public com.elrozo.virtual.client.core.SandboxConfig getConfig() {
        if (config == null) {
            config = new VirtualAppConfig();
        }
        return config;
    }

    public void installApk(final String apkPath, boolean update, InstallCallback callback) {
        // update adds 4 to the base flags 40, giving 44. installApkPath passes 4 on its own.
        final int flags = update ? 44 : 40;

        // Install runs off the calling thread; the result is posted back to the UI thread.
        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                final InstallResult result = VirtualCore.get().installPackage(apkPath, flags);

                // With a null callback the install still runs and only its result goes unreported.
                if (callback != null) {
                    UiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null && result.success) {
                                callback.onSuccess();
                            } else {
                                callback.onFailed();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Installs the model's package into the sandbox in the background and marks the model
     * installed on success.
     */
    public void installModel(final AppItemModel appModel, final InstallCallback callback) {
        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Kept per call, so installs running at the same time do not share one result.
                boolean installSucceeded = false;

                // A null callback returns before any install work, unlike installApk, which
                // installs regardless.
                if (callback == null) {
                    return;
                }

                // A package already in the sandbox is only added for appModel.userId. Otherwise
                // its source APK is installed with flags 40: as a plain install for user 0, and
                // per user with the package name for any other user.
                if (VirtualCore.get().
                        isAppInstalled(appModel.pkgName)) {
                    installSucceeded = VirtualCore.get().
                            installPackageAsUser(appModel.userId, appModel.pkgName);
                } else {
                    InstallResult result = null;
                    if (appModel.getUserId() == 0) {
                        result = VirtualCore.get()
                                .installPackage(
                                        appModel.getSourceDir(),
                                        40
                                );
                    } else {
                        result = VirtualCore.get()
                                .installPackageAsUser(
                                        appModel.getUserId(),
                                        appModel.getSourceDir(),
                                        40,
                                        appModel.getPackageName());
                    }
                    installSucceeded = result != null && result.success;
                }

                // Copied into a final local so the UI-thread runnable can read it.
                final boolean succeeded = installSucceeded;
                UiHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            // installed is set on the UI thread, immediately before onSuccess, so
                            // the callback already sees the updated model.
                            appModel.installed = true;
                            appModel.setUserId(appModel.userId);
                            callback.onSuccess();
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        });
    }

    public void installApkPath(final String path, final InstallCallback callback) {
        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Uses flag 4 alone, without the 40 base that installApk and installModel pass.
                final InstallResult result = VirtualCore.get().installPackage(path,
                        4);
                if (callback != null) {
                    UiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null && result.success) {
                                callback.onSuccess();
                            } else {
                                callback.onFailed();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * True only when the package needs the 32-bit plugin and that plugin is not yet installed.
     * Null or empty names give false.
     */
    public boolean needsPluginInstall(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        if (VirtualCore.get().needs32BitPlugin(packageName)) {
            return !VirtualCore.get().is32BitPluginInstalled();
        }
        return false;
    }

    public void launchApp(final String packageName, final int userId, final InstallCallback callback) {
        // When this check fails, failure is posted with no background work and
        // FeatureFlags.incrementEnterAppCount is skipped.
        if (!VirtualCore.get().
                isAppInstalled(packageName)) {
            // This early failure is still posted with runOnUiThread, so it reaches the callback
            // the same way as every other result.
            UiHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            });
            return;
        }

        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A null launch intent for this user ends the attempt with failure, before
                // ActivityManagerClient is called and before any analytics event is sent.
                if (VirtualCore.get().getLaunchIntent(packageName, userId) == null) {
                    if (callback != null) {
                        UiHandler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed();
                            }
                        });
                    }
                    return;
                }
                boolean launched = com.elrozo.virtual.client.manager.ActivityManagerClient.get()
                        .launchApp(
                                userId,
                                packageName,
                                !fallbackPackages.contains(packageName));

                // The event depends on the same check as needsPluginInstall, then on 64 or 32 bit.
                if (VirtualCore.get().needs32BitPlugin(packageName)) {
                    String status = launched ? "32bit_plugin_launch_success" : "32bit_plugin_launch_failure";
                    FirebaseStatistics.getInstance()
                            .sendEventWithValue("32bit_plugin_launch", "launch", status);
                    FirebaseStatistics.getInstance()
                            .sendEventWithValue("launch_32bit_plugin", "package_name", packageName);
                } else {
                    if (Process.is64Bit()) {
                        FirebaseStatistics.getInstance()
                                .sendEventWithValue("launch_64bit", "package_name", packageName);
                    } else {
                        FirebaseStatistics.getInstance()
                                .sendEventWithValue("launch_32bit", "package_name", packageName);
                    }
                }

                if (callback != null) {
                    // Posted like the install results, so the callback may touch the UI.
                    UiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (launched) {
                                callback.onSuccess();
                            } else {
                                callback.onFailed();
                            }
                        }
                    });
                }
            }
        });
        // Runs right after the background work is scheduled, before the launch finishes, so the
        // count rises even if that launch then fails.
        FeatureFlags.incrementEnterAppCount();
    }

    public void uninstallApp(String packageName) {
        VirtualCore.get().uninstallPackage(packageName);
    }

    /**
     * Constant false whatever the arguments.
     */
    public boolean shouldUpdate(String pkg, int userId) {
        return false;
    }

    /**
     * Result callback for installs and launches. When non-null, this class calls exactly one of
     * its methods per request, posted to the UI thread.
     */
    public interface InstallCallback {
        void onFailed();

        void onSuccess();
    }

}
