/*
 * Static helpers that ask the package manager, the activity manager and the app's own APK about
 * this app and other installed packages, and that start an APK install or kill processes. Most
 * methods get their context from AppContext, so it must be ready before any call; a few take a
 * Context argument instead. Many lookups catch failures and return a fallback such as 0, -1, "",
 * "unknown", "error", false or an empty list. Some methods catch nothing: getTopActivityClassName,
 * isAppInForeground, killOtherAppProcesses, isPackageRunning, isAppInstalledViaDirectory and
 * installApk. The only shared state is the channel string cached by getChannel.
 */
package com.unity3d.tools.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.unity3d.tools.device.collections.CollectionUtils;
import com.unity3d.tools.device.collections.Mapper;
import com.unity3d.tools.device.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppUtil {

    private static final String TAG = "AppUtil";
    /**
     * Public and not final. isAppInstalledViaDirectory appends the trimmed package name directly
     * to it, so the prefix must keep its trailing slash.
     */
    public static String DATA_DIR_PREFIX = "/data/data/";
    /**
     * Name of the zip entry that getChannel looks for inside this app's own APK file.
     */
    public static final String CHANNEL_PATH = "META-INF/CHANNEL";

    /**
     * Null means the channel has not been looked up yet. After the first getChannel call it holds
     * a non-null string, possibly "", and later calls return it unchanged.
     */
    static String channelCache;

    /**
     * Returns this app's versionCode, or 0 when the lookup throws or yields no PackageInfo.
     */
    public static int getVersionCode() {
        try {

            Context context = AppContext.getContext();
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        } catch (Throwable e) {
            Logger.log(e);
        }
        return 0;
    }


    /**
     * Returns the SHA-1 of the first signing certificate as uppercase hex pairs joined by colons,
     * so bytes 0x0A, 0xFF give "0A:FF". "error" is returned only for NameNotFoundException and
     * NoSuchAlgorithmException; any other exception reaches the caller.
     */
    public static String getSignatureSha1() {
        try {
            PackageInfo packageInfo =
                    AppContext
                            .getApplication()
                            .getPackageManager()
                            .getPackageInfo(AppUtil.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];
            byte[] encoded = sign.toByteArray();
            byte[] digested = MessageDigest.getInstance("SHA1").digest(encoded);
            final StringBuilder toRet = new StringBuilder();
            for (int i = 0; i < digested.length; i++) {
                // Masking maps a signed byte into 0..255, so -1 becomes 255 and then "FF" instead
                // of a sign-extended "ffffffff".
                int b = digested[i] & 0xff;
                String hex = Integer.toHexString(b).toUpperCase(Locale.US);
                // Pads single-digit values, so 0x0A gives "0A" and every byte takes exactly two
                // characters.
                if (hex.length() == 1) {
                    toRet.append("0");
                }
                toRet.append(hex);
                // Puts a colon between bytes but none after the last one.
                if (i != digested.length - 1) {
                    toRet.append(":");
                }
            }
            return toRet.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "error";
    }



    /**
     * True when the package manager returns application info for the name. Any throwable,
     * including NameNotFoundException, yields false.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            PackageManager pm = AppContext.getApplication().getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Class name of the top activity in the most recent task. Returns null when the task list is
     * null or empty.
     */
    public static String getTopActivityClassName() {
        ActivityManager am =
                (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return CollectionUtils.isNullOrEmpty(tasks) ? null : tasks.get(0).topActivity.getClassName();
    }

    /**
     * Returns this app's versionName, or "" when the lookup throws or yields no PackageInfo.
     */
    public static String getVersionName() {
        try {

            Context context = AppContext.getContext();
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (Throwable e) {
            Logger.log(e);
        }
        return "";
    }

    /**
     * False when either name is null. Otherwise true when the top activity class name starts with
     * this app's package name or with the fixed stub activity name.
     */
    public static boolean isAppInForeground() {
        String packageName = AppContext.getContext().getPackageName();
        String topActivityClassName = getTopActivityClassName();
        return !(packageName == null || topActivityClassName == null)
                && (topActivityClassName
                .startsWith(packageName) || topActivityClassName
                .startsWith("com.elrozo.virtual.client.stub.StubActivity"));

    }

    /**
     * Returns false only for a null context or an empty name. Otherwise it returns true once the
     * request is sent, which does not show that any process actually stopped.
     */
    public static boolean killBackgroundProcess(String packageName) {
        Context context = AppContext.getContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(
                packageName);
        return true;
    }

    public static String getPackageName() {
        return AppContext.getApplication().getPackageName();
    }

    /**
     * Linear scan over every installed package using TextUtils.equals. A null list or any
     * exception gives false.
     */
    public static boolean hasInstalledPackage(Context context, String packageName) {
        try {
            List<PackageInfo> installedPackages =
                    context.getPackageManager().getInstalledPackages(0);
            if (installedPackages == null) {
                return false;
            }
            int i = 0;
            while (i < installedPackages.size()) {
                if (TextUtils.equals(installedPackages.get(i).packageName,
                        packageName)) {
                    return true;
                }
                i++;
            }
            return false;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Names of installed packages that the filter below does not treat as system apps. The list is
     * empty when getInstalledPackages fails.
     */
    public static List<String> getUserPackageNames() {

        return CollectionUtils.mapToList(
                CollectionUtils.filter(getInstalledPackages(null),
                        new Mapper<PackageInfo, Boolean>() {
                            @Override
                            public Boolean apply(PackageInfo input) {
                                // A package is kept only if its uid is at least
                                // FIRST_APPLICATION_UID and its FLAG_SYSTEM bit is clear. Failing
                                // either test drops it.
                                return !(input.applicationInfo.uid < Process.FIRST_APPLICATION_UID//isSystemApp
                                        || (input.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                                        > 0);
                            }
                        }), new Mapper<PackageInfo, String>() {
            @Override
            public String apply(PackageInfo input) {
                return input.packageName;
            }
        });
    }

    /**
     * Returns "unknown" when the installer name is null or empty, or when the lookup throws.
     */
    public static String getInstallerPackageName() {
        String str = "unknown";
        try {
            String installerPackageName = AppContext
                    .getApplication()
                    .getPackageManager()
                    .getInstallerPackageName(getPackageName());
            if (!TextUtils.isEmpty(installerPackageName)) {
                str = installerPackageName;
            }
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Checks only that the directory exists, e.g. " com.x " becomes "/data/data/com.x", and logs
     * the result. A null name throws at trim.
     */
    public static boolean isAppInstalledViaDirectory(String packageName) {
        boolean exist =
                new File(DATA_DIR_PREFIX + packageName.trim()).exists();
        Logger.log("isAppInstalledViaDirectoryInventory",
                packageName.trim(), exist);
        return exist;
    }

    /**
     * Calls killProcess on every listed process whose name does not start with the activity's
     * package name. A null process list does nothing.
     */
    public static void killOtherAppProcesses(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (int i = 0; i < processes.size(); i++) {
                ActivityManager.RunningAppProcessInfo proc = processes.get(i);
                // Secondary processes named like "pkg:remote" share the package prefix, so they
                // are skipped.
                if (!proc.processName.startsWith(activity.getApplication().getPackageName())) {
                    Process.killProcess(proc.pid);
                }
            }
        }

    }

    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // From Android 7 a file:// Uri may not leave the app, so the app's FileProvider serves
        // the file; it must lie under one of that provider's paths.
        File file = new File(apkPath);
        // The authority is the package name plus ".fileProvider", so a provider with exactly that
        // authority must be declared for this app.
        intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file)
                        : Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer, and the read grant lets it
        // open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(intent);
    }

    /**
     * versionCode of the first installed package whose name matches. Returns -1 when none matches,
     * the list is null or anything throws.
     */
    public static int getVersionCodeOfPackage(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> installedPackages =
                    pm.getInstalledPackages(0);
            if (installedPackages != null) {
                for (int i = 0; i < installedPackages.size(); i++) {
                    if (TextUtils.equals(installedPackages.get(i).packageName,
                            packageName)) {
                        return installedPackages.get(i).versionCode;
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.log(throwable);
        }
        return -1;
    }

    /**
     * Names of every installed package, in the order getInstalledPackages returns them.
     */
    public static List<String> getAllPackageNames() {
        return CollectionUtils.mapToList(getInstalledPackages(null),
                new Mapper<PackageInfo, String>() {
                    @Override
                    public String apply(PackageInfo input) {
                        return input.packageName;
                    }
                });
    }

    /**
     * Tries three sources in order: the META-INF/CHANNEL entry of this app's APK with newlines
     * removed, then the "channel" meta-data in the manifest, then "". The first result is cached,
     * even when it is "".
     */
    public static String getChannel() {
        Logger.log(TAG, "getChannel" + channelCache);
        if (channelCache == null) {
            // Setting "" first keeps the value non-null for replaceAll and isEmpty when the entry
            // is missing or opening the zip fails.
            channelCache = "";
            String packageCodePath = AppContext.getApplication().getPackageCodePath();
            try (ZipFile zipFile = new ZipFile(packageCodePath)) {
                InputStream inputStream = zipFile
                        .getInputStream(new ZipEntry(CHANNEL_PATH));
                // A null stream means the APK has no channel entry.
                if (inputStream != null) {
                    channelCache = FileUtil
                            .readStream(inputStream);
                }
                // Removes only "\n", so "store\n" gives "store", but a "\r" would remain.
                channelCache = channelCache.replaceAll("\n", "");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Fallback used when the entry was missing, empty or unreadable.
            if (TextUtils.isEmpty(channelCache)) {
                try {
                    ApplicationInfo info = AppContext.getContext().getPackageManager()
                            .getApplicationInfo(AppContext.getContext().getPackageName(),
                                    PackageManager.GET_META_DATA);
                    if (info.metaData != null) {
                        // getString may return null here; the check below turns that null back
                        // into "".
                        channelCache = info.metaData.getString("channel");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // A non-null cache means later calls skip both lookups.
                if (channelCache == null) {
                    channelCache = "";
                }
            }

        }
        return channelCache;
    }


    /**
     * 检查指定包名的应用是否有相应权限
     */
    public static boolean hasPermission(Context context, String permission,
                                        String packageName) {
        try {

            // A null or empty package name checks the calling app itself. Any throwable is logged
            // and gives false.
            if (TextUtils.isEmpty(packageName)) {
                packageName = context.getPackageName();
            }
            PackageManager pm = context.getPackageManager();
            return pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            Logger.logException(TAG, e);
        }
        return false;
    }

    /**
     * All installed packages, passed through CollectionUtils.filter when a filter is given. Any
     * exception gives a new empty ArrayList.
     */
    public static List<PackageInfo> getInstalledPackages(Mapper<PackageInfo, Boolean> filter) {
        try {
            PackageManager packageManager = AppContext.getContext().getPackageManager();
            List<PackageInfo> ret = packageManager.getInstalledPackages(0);
            if (filter != null) {
                ret = CollectionUtils.filter(ret, filter);
            }
            return ret;
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * Collects the first package name of each running process into a set and checks the name
     * against that set.
     */
    public static boolean isPackageRunning(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        Set<String> runningPackages = new HashSet<>(CollectionUtils
                .mapToList(appProcesses, new Mapper<ActivityManager.RunningAppProcessInfo, String>() {
                    @Override
                    public String apply(ActivityManager.RunningAppProcessInfo input) {
                        // Only pkgList[0] is used, so a package that appears later in a shared
                        // process's list is not found.
                        return input.pkgList[0];
                    }
                }));
        return runningPackages.contains(packageName);
    }


}
