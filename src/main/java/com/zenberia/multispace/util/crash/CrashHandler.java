/*
 * Records uncaught crashes and virtual-app crashes into a report file under a crash directory, and
 * later turns that file into upload fields on Wi-Fi, throttled per day. Writers build a header of
 * fields joined by "===" and append a sanitized stack trace; sendReport splits on the same
 * separator to recover those fields. After each processed report, rotateReportFile renames the
 * report to the "reported" file and updates the daily counters in SharedPrefs that shouldReport
 * reads, so both methods must agree on the key names and reset rules.
 */
package com.zenberia.multispace.util.crash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.base.AppEnvironment;
import com.elrozo.virtual.client.core.VirtualCore;
import com.unity3d.tools.device.AndroidUtils;
import com.unity3d.tools.device.AppUtil;
import com.unity3d.tools.device.CryptoUtils;
import com.unity3d.tools.device.DeviceInfo;
import com.unity3d.tools.device.FileUtil;
import com.unity3d.tools.device.LogUtils;
import com.unity3d.tools.device.NetworkUtil;
import com.unity3d.tools.device.ProcessUtils;
import com.unity3d.tools.device.permission.PermissionUtils;
import com.unity3d.tools.device.permission.StorageAccess;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.io.File;

import okhttp3.FormBody;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private static final String TAG = "CrashHandler";
    private static final String CRASH_DIR_NAME = "crash";
    private static final String REPORT_FILE_NAME = "crash_report";
    private static final String REPORTED_FILE_NAME = "crash_reported";
    private static final String EMPTY_STRING = "";
    private static final String SEPARATOR = "===";
    private static final String LAST_REPORT_TIME_KEY = "last_report_crash_time";
    private static final String REPORT_COUNT_KEY = "report_crash_count";

    private CrashHandler() {
    }

    /**
     * Lazily creates the single shared handler on first call; the constructor is private, so this
     * is the only way to obtain one.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Runs only on Wi-Fi and within the daily quota. A report whose text matches the last reported
     * copy, or is empty, is deleted without further work, so the same crash is not handled twice.
     */
    public static void sendPendingReport() {
        if (!NetworkUtil.isWifiConnected()) {
            return;
        }
        if (!shouldReport()) {
            return;
        }
        File reportFile = new File(getCrashDir(), REPORT_FILE_NAME);
        String reportTxt = FileUtil.readText(reportFile);
        String reportedTxt = FileUtil.readText(new File(getCrashDir(), REPORTED_FILE_NAME));
        if (TextUtils.isEmpty(reportTxt) || TextUtils.equals(reportTxt, reportedTxt)) {
            FileUtil.delete(reportFile);
            return;
        }
        sendReport(reportTxt);
    }


    @SuppressLint("DefaultLocale")
    private static void sendReport(String reportTxt) {
        if (TextUtils.isEmpty(reportTxt)) {
            return;
        }
        try {
            String uploadTxt = reportTxt.trim();
            // Text from uncaughtException splits into 3 parts (version, app info, trace) and text
            // from writeReport into 6. Any other count, such as a trace that itself contains
            // "===", keeps the defaults and treats the whole trimmed text as the log.
            String[] arrays = uploadTxt.split(SEPARATOR);
            String versionCode = "6";
            String logTxt = uploadTxt;
            String myAppInfo = "multispace";
            String vappPkg = "";
            String vappVersion = "";
            String vappBit = "";
            if (arrays.length == 3) {
                versionCode = arrays[0];
                myAppInfo = arrays[1];
                logTxt = arrays[2];
            } else if (arrays.length == 6) {
                versionCode = arrays[0];
                myAppInfo = arrays[1];
                vappPkg = arrays[2];
                vappVersion = arrays[3];
                vappBit = arrays[4];
                logTxt = arrays[5];
            }
            if (TextUtils.isEmpty(myAppInfo)) {
                myAppInfo = EMPTY_STRING;
            }
            // The token is the MD5 of the log text joined with a fixed salt, so it changes
            // whenever the log changes.
            String token = CryptoUtils.md5(logTxt + "YOUR_TOKEN_SALT");
            new FormBody.Builder().add("APP_VERSION_CODE", versionCode)
                    .add("APP_VERSION_NAME", AppUtil.getVersionName())
                    .add("PHONE_MODEL", Build.MODEL).add("ANDROID_VERSION", Build.VERSION.RELEASE)
                    .add("BRAND", Build.BRAND).add("LOGCAT", logTxt)
                    .add("MID", DeviceInfo.getMachineId())
                    .add("my_app_info", myAppInfo).add("appVer", versionCode)
                    .add("lang", AppEnvironment.languageCode).add("area", "apse")
                    .add("pname", "sstart_guojiban").add("vapp_pkg", vappPkg)
                    .add("vapp_version", vappVersion).add("vapp_bit", vappBit)
                    .add("app_bit", android.os.Process.is64Bit() ? "64" : "32").add("token", token)
                    .build();

            String queryUrl = "?pname=sstart_guojiban&" + "token=" + token;
            // Moves the report aside and updates the counters, so the next sendPendingReport sees
            // identical text and stops.
            rotateReportFile();
        } catch (Throwable e) {
            LogUtils.Logger.error(TAG, e);
        }
    }

    /**
     * Allows a report when none was ever made or the last one was on an earlier day; otherwise
     * only while fewer than 10 have been made since then.
     */
    private static boolean shouldReport() {
        long lastReportTime = SharedPrefs.getLong(LAST_REPORT_TIME_KEY, 0L);
        if (lastReportTime == 0L) {
            return true;
        }
        if (AndroidUtils.daysSince(lastReportTime) > 0) {
            return true;
        }
        int reportCount = SharedPrefs.getInt(REPORT_COUNT_KEY, 0);
        return reportCount < 10;
    }

    /**
     * Prefers the crash path on external storage, creating it if needed, and falls back to a
     * "crash" folder in the app's internal files directory. It returns null only when that
     * directory is unavailable; callers then pass null as the parent to File, which resolves the
     * name as a relative path.
     */
    private static File getCrashDir() {
        File crashDir = new File(Environment.getExternalStorageDirectory(), AppEnvironment.StoragePaths.CRASH_DIR);
        if (crashDir.exists()) {
            return crashDir;
        } else if (crashDir.mkdirs()) {
            return crashDir;
        }
        File appInternalDir = MultiSpaceApplication.getInstance().getFilesDir();
        if (appInternalDir != null) {
            return FileUtil.ensureDir(new File(appInternalDir.getAbsolutePath(), CRASH_DIR_NAME));
        }
        return null;
    }


    private static void rotateReportFile() {
        File reportedFile = new File(getCrashDir(), REPORTED_FILE_NAME);
        FileUtil.delete(reportedFile);
        File reportFile = new File(getCrashDir(), REPORT_FILE_NAME);
        // If the rename fails, the report is deleted so it is not picked up again.
        if (reportFile.exists() && !reportFile.renameTo(reportedFile)) {
            FileUtil.delete(reportFile);
        }

        //设置 上次上报时间,和截止到上次上报时间为止的 闪退统计数目.
        long lastReportTime = SharedPrefs.getLong(LAST_REPORT_TIME_KEY, 0L);
        // A new day restarts the count at 1 and stamps the time. Example: stamp from yesterday,
        // count 10, gives count 1; a same-day stamp with count 3 gives count 4 and keeps the
        // stamp.
        if (lastReportTime == 0 || AndroidUtils.daysSince(lastReportTime) > 0) {
            SharedPrefs.putInt(REPORT_COUNT_KEY, 1);
            SharedPrefs.putLong(LAST_REPORT_TIME_KEY, System.currentTimeMillis());
        } else {
            int reportCount = SharedPrefs.getInt(REPORT_COUNT_KEY, 0);
            reportCount++;
            SharedPrefs.putInt(REPORT_COUNT_KEY, reportCount);
        }
    }

    /**
     * For virtual
     */
    public void writeReport(Throwable e, int vappVersionType, String vappPkg, String vappVersion, String vappBit) {
        LogUtils.Logger.debug(TAG, new Object[]{"Crash Log BEGIN"});
        LogUtils.Logger.debug(TAG, e);
        LogUtils.Logger.debug(TAG, new Object[]{"Crash Log END"});
        // Integer addition happens before string concatenation, so a vappVersionType of 2 yields
        // "8===", not "26===".
        String vappVersionType2 = vappVersionType + 6 + SEPARATOR;
        String vappPkg2 = "multispace";
        String vappPkg3 = TextUtils.isEmpty(vappPkg2) ? "NULL" : vappPkg2;
        String myAppInfo = vappPkg3 + SEPARATOR;
        vappPkg2 = vappPkg + SEPARATOR;
        vappVersion = vappVersion + SEPARATOR;
        vappBit = vappBit + SEPARATOR;
        // Produces five "==="-terminated fields ahead of the trace, which sendReport reads as its
        // 6-part layout.
        String reportBegin = vappVersionType2 + myAppInfo + vappPkg2 + vappVersion + vappBit;
        writeReportFile(reportBegin + formatThrowable(e));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.Logger.debug(TAG, new Object[]{"Crash Log BEGIN"});
        LogUtils.Logger.debug(TAG, ex);
        LogUtils.Logger.debug(TAG, new Object[]{"Crash Log END"});
        // Builds the 3-part layout: "6===multispace===" followed by the trace.
        String reportBegin = 6 + SEPARATOR;
        String vppaPkg = "multispace";
        String vappTemp = TextUtils.isEmpty(vppaPkg) ? "NULL" : vppaPkg;
        vappTemp += SEPARATOR;
        reportBegin += vappTemp;
        writeReportFile(reportBegin + formatThrowable(ex));
        // Exits right after writing, so the report reaches disk but no earlier default handler
        // runs.
        System.exit(1);
    }

    /**
     * Nothing is written without storage access; a later write overwrites the previous report, so
     * only the latest crash is kept.
     */
    private static void writeReportFile(String reportTxt) {
        if (hasStoragePermission()) {
            File reportFile = new File(getCrashDir(), REPORT_FILE_NAME);
            FileUtil.writeText(reportTxt, reportFile);
        }
    }

    /**
     * Installs the handler only in the main, service or virtual-core main process; other processes
     * keep their existing default handler.
     */
    public void registerHandler() {
        if (ProcessUtils.isMainProcess() || ProcessUtils.isServiceProcess() || VirtualCore.get().isMainProcess()) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }


    /**
     * Walks the cause chain, appending each throwable's toString and its stack frames one per
     * line, then sanitizes the combined text.
     */
    private String formatThrowable(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        Throwable cause = throwable;
        do {
            if (cause == null) {
                break;
            }
            String causeText = cause.toString();
            if (!TextUtils.isEmpty(causeText)) {
                sb.append(causeText);
                sb.append("\n");
            }
            StackTraceElement[] stackTraceElements = cause.getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                String string = element.toString();
                if (!TextUtils.isEmpty(string)) {
                    sb.append(string);
                    sb.append("\n");
                }
            }
            cause = cause.getCause();
        } while (cause != null);
        String result = sb.toString();
        return sanitizeLog(result);
    }

    private String sanitizeLog(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Example: "pid=1234, uid=10087" becomes "pid=1, uid=2"; the following lines likewise fix
        // "user N" and "uid N" to constant numbers.
        String sanitized = text.replaceAll("pid=\\d+, uid=\\d+", "pid=1, uid=2");
        sanitized = sanitized.replaceAll("user \\d+", "user 3");
        sanitized = sanitized.replaceAll("uid \\d+", "uid 4");
        return sanitized;
    }

    private static boolean hasStoragePermission() {

        // In a clone process the check targets the host package through the virtual package
        // manager; if that manager is null, the method falls through and returns true.
        if (VirtualCore.get().isCloneProcess()) {
            PackageManager pm = VirtualCore.get().getPackageManager();
            if (pm != null) {
                // From Android 11 (R) onward, all-files access is required in place of the
                // WRITE_EXTERNAL_STORAGE permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return StorageAccess.hasAllFilesAccess();
                } else {
                    String pkgName = "com.zenberia.multispace.androidx";
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    if (pm.checkPermission(permission, pkgName) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return StorageAccess.hasAllFilesAccess();
            } else {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (!PermissionUtils.isPermissionGranted(permission)) {
                    return false;
                }
            }
        }
        return true;
    }
}
