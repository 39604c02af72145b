// Stand-in for the virtual-app sandbox core (not served here): a plain record, on top of the host
// PackageManager, of which packages are "installed" for which user id. It does not run apps; a
// launch starts the host's own launch intent for the package.
package com.elrozo.virtual.client.core;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Process;

import com.elrozo.virtual.client.env.Constants;
import com.elrozo.virtual.remote.InstallResult;
import com.elrozo.virtual.remote.InstalledAppInfo;
import com.elrozo.virtual.server.pm.PackageSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class VirtualCore {

    public interface OnEmitShortcutListener {
        Bitmap getIcon(Bitmap icon);

        String getName(String name);
    }

    private static final VirtualCore INSTANCE = new VirtualCore();
    // The record: "users|<pkg>" holds the user ids, "apk|<pkg>" the APK path, "users" every user.
    private static final String PREFS_NAME = "va_sandbox";

    private Context context;
    private SandboxConfig config;
    private CrashCallback crashCallback;

    public static VirtualCore get() {
        return INSTANCE;
    }

    // start: keeps the host context and config
    public void startup(Context context, SandboxConfig config) {
        this.context = context;
        this.config = config;
    }

    // init: the record lives in the host's preferences, so there is nothing more to set up
    public void initialize() {
    }

    // host main process
    public boolean isMainProcess() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.pid == Process.myPid()) {
                    return context.getPackageName().equals(p.processName);
                }
            }
        }
        return true;
    }

    // clone process: none runs under the stand-in
    public boolean isCloneProcess() {
        return false;
    }

    // server process: the host's main process serves the record
    public boolean isServerProcess() {
        return isMainProcess();
    }

    // crash callback: kept, though no clone runs here to crash
    public void setCrashCallback(CrashCallback crashCallback) {
        this.crashCallback = crashCallback;
    }

    public Context getContext() {
        return context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Set<String> users(String pkg) {
        return new HashSet<>(prefs().getStringSet("users|" + pkg, Collections.<String>emptySet()));
    }

    /** Every user id the sandbox has made, always with user 0. */
    public int[] allUsers() {
        Set<Integer> ids = new TreeSet<>();
        ids.add(0);
        for (String id : prefs().getStringSet("users", Collections.<String>emptySet())) {
            ids.add(Integer.parseInt(id));
        }
        return toArray(ids);
    }

    private static int[] toArray(Set<Integer> ids) {
        int[] result = new int[ids.size()];
        int i = 0;
        for (int id : ids) {
            result[i++] = id;
        }
        return result;
    }

    // installed for some user
    public boolean isAppInstalled(String pkg) {
        return pkg != null && !users(pkg).isEmpty();
    }

    public boolean isAppInstalledAsUser(int userId, String pkg) {
        return pkg != null && users(pkg).contains(String.valueOf(userId));
    }

    // the user ids that have the package, in order
    public int[] getInstalledUsers(String pkg) {
        Set<Integer> ids = new TreeSet<>();
        for (String id : users(pkg)) {
            ids.add(Integer.parseInt(id));
        }
        return toArray(ids);
    }

    // the packages installed for one user
    public List<InstalledAppInfo> getInstalledApps(int userId, int flags) {
        List<InstalledAppInfo> result = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (e.getKey().startsWith("users|") && ((Set<?>) e.getValue()).contains(String.valueOf(userId))) {
                result.add(new InstalledAppInfo(e.getKey().substring("users|".length())));
            }
        }
        return result;
    }

    public String apkPath(String pkg) {
        return prefs().getString("apk|" + pkg, null);
    }

    // package setting; null when the sandbox does not have the package
    public PackageSetting getPackageSetting(String pkg) {
        if (!isAppInstalled(pkg)) {
            return null;
        }
        // 1: runs the host's installed APK; 0: an APK file the host does not have installed
        return new PackageSetting(hostInfo(pkg) != null ? 1 : 0);
    }

    // the launch intent for the package as that user, or null when it cannot be launched
    public Intent getLaunchIntent(String pkg, int userId) {
        if (!isAppInstalledAsUser(userId, pkg)) {
            return null;
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.setPackage(pkg);
            intent.putExtra("_VA_|_user_id_", userId);
        }
        return intent;
    }

    // has a launcher in the sandbox
    public boolean isLaunchable(String pkg) {
        return isAppInstalled(pkg) && getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    private ApplicationInfo hostInfo(String pkg) {
        try {
            return getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // a 32-bit-only app on a 64-bit host needs the 32-bit plugin
    public boolean needs32BitPlugin(String pkg) {
        ApplicationInfo info = hostInfo(pkg);
        return info != null && info.primaryCpuAbi != null && Process.is64Bit()
                && Arrays.asList(Build.SUPPORTED_32_BIT_ABIS).contains(info.primaryCpuAbi);
    }

    // the 32-bit plugin is installed on the host
    public boolean is32BitPluginInstalled() {
        try {
            getPackageManager().getPackageInfo(config.getPluginPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // installs an APK for user 0
    public InstallResult installPackage(String apk, int flags) {
        return installPackageAsUser(0, apk, flags, null);
    }

    // installs an APK for one user; the package name comes from the APK when not given
    public InstallResult installPackageAsUser(int userId, String apk, int flags, String pkg) {
        if (pkg == null && apk != null) {
            pkg = packageOf(apk);
        }
        if (pkg == null) {
            return new InstallResult(false, "cannot read package from " + apk);
        }
        prefs().edit().putString("apk|" + pkg, apk).apply();
        addUser(userId, pkg);
        return new InstallResult(true, null);
    }

    private String packageOf(String apk) {
        PackageManager pm = getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk, 0);
        if (info != null) {
            return info.packageName;
        }
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            if (pi.applicationInfo != null && (apk.equals(pi.applicationInfo.sourceDir)
                    || apk.equals(pi.applicationInfo.publicSourceDir))) {
                return pi.packageName;
            }
        }
        return null;
    }

    // adds a user's copy of a package the sandbox already has
    public boolean installPackageAsUser(int userId, String pkg) {
        if (!isAppInstalled(pkg)) {
            return false;
        }
        addUser(userId, pkg);
        return true;
    }

    private void addUser(int userId, String pkg) {
        Set<String> ids = users(pkg);
        ids.add(String.valueOf(userId));
        Set<String> all = new HashSet<>(prefs().getStringSet("users", Collections.<String>emptySet()));
        all.add(String.valueOf(userId));
        prefs().edit().putStringSet("users|" + pkg, ids).putStringSet("users", all).apply();
    }

    // uninstalls one user's copy
    public boolean uninstallPackageAsUser(String pkg, int userId) {
        Set<String> ids = users(pkg);
        boolean removed = ids.remove(String.valueOf(userId));
        if (ids.isEmpty()) {
            uninstallPackage(pkg);
        } else {
            prefs().edit().putStringSet("users|" + pkg, ids).apply();
        }
        return removed;
    }

    // uninstalls the package for every user
    public boolean uninstallPackage(String pkg) {
        boolean had = isAppInstalled(pkg);
        prefs().edit().remove("users|" + pkg).remove("apk|" + pkg).apply();
        return had;
    }

    // kills the package's processes: none run under the stand-in
    public void killApp(String pkg, int userId) {
    }

    public boolean createShortcut(int userId, String pkg, Intent splash, OnEmitShortcutListener listener) {
        Intent shortcut = shortcutIntent(userId, pkg, splash);
        if (shortcut == null) {
            return false;
        }
        String name = name(pkg, listener);
        Bitmap icon = icon(pkg, listener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            return sm != null && sm.requestPinShortcut(shortcutInfo(userId, pkg, name, icon, shortcut),
                    PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        }
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        context.sendBroadcast(install);
        return true;
    }

    public boolean removeShortcut(int userId, String pkg, Intent splash, OnEmitShortcutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm != null) {
                sm.disableShortcuts(Collections.singletonList(pkg + "@" + userId));
            }
            return true;
        }
        Intent shortcut = shortcutIntent(userId, pkg, splash);
        if (shortcut == null) {
            return false;
        }
        Intent uninstall = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        uninstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        uninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, name(pkg, listener));
        context.sendBroadcast(uninstall);
        return true;
    }

    // emits the shortcut again with the listener's name and icon (after a rename)
    public boolean updateShortcut(int userId, String pkg, Intent splash, OnEmitShortcutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent shortcut = shortcutIntent(userId, pkg, splash);
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            return shortcut != null && sm != null && sm.updateShortcuts(Collections.singletonList(
                    shortcutInfo(userId, pkg, name(pkg, listener), icon(pkg, listener), shortcut)));
        }
        return createShortcut(userId, pkg, splash, listener);
    }

    // the home-screen intent ShortcutHandleActivity reads
    private Intent shortcutIntent(int userId, String pkg, Intent splash) {
        Intent target = getLaunchIntent(pkg, userId);
        if (target == null) {
            return null;
        }
        Intent intent = new Intent(Constants.ACTION_SHORTCUT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(context.getPackageName());
        if (splash != null) {
            intent.putExtra("_VA_|_splash_", splash.toUri(0));
        }
        intent.putExtra("_VA_|_pkg_", pkg);
        intent.putExtra("_VA_|_uri_", target.toUri(0));
        intent.putExtra("_VA_|_user_id_", userId);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private ShortcutInfo shortcutInfo(int userId, String pkg, String name, Bitmap icon, Intent intent) {
        return new ShortcutInfo.Builder(context, pkg + "@" + userId).setShortLabel(name).setLongLabel(name)
                .setIcon(Icon.createWithBitmap(icon)).setIntent(intent).build();
    }

    private String name(String pkg, OnEmitShortcutListener listener) {
        ApplicationInfo info = hostInfo(pkg);
        String label = info != null ? info.loadLabel(getPackageManager()).toString() : pkg;
        return listener != null ? listener.getName(label) : label;
    }

    private Bitmap icon(String pkg, OnEmitShortcutListener listener) {
        ApplicationInfo info = hostInfo(pkg);
        Drawable d = info != null ? info.loadIcon(getPackageManager()) : getPackageManager().getDefaultActivityIcon();
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return listener != null ? listener.getIcon(bitmap) : bitmap;
    }
}
