/*
 * Robolectric tests for the device helper classes: date and relative-time formatting, network
 * state, the DES round trip, battery current, channel lookup, the APK install intent, package
 * parsing and URL download. Some helpers keep static state between calls, so those tests reset it
 * first: the channel cache, the battery uevent file and FileProvider's cache.
 */
package com.unity3d.tools.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    @Test
    public void daysSinceAndFormatDay() {
        assertEquals(3, AndroidUtils.daysSince(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)));
        // GregorianCalendar months start at 0, so month 1 is February and the date is the leap day
        // 2024-02-29; the 18:30 time of day is dropped.
        assertEquals("2024-02-29", AndroidUtils.formatDay(new GregorianCalendar(2024, 1, 29, 18, 30).getTime()));
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        ShadowConnectivityManager cm = Shadows.shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network both checks are false. A connected mobile network counts as
        // available but not as Wi-Fi.
        cm.setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkAvailable());
        assertFalse(NetworkUtil.isWifiConnected());

        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isNetworkAvailable());
        assertFalse(NetworkUtil.isWifiConnected());

        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isWifiConnected());
    }

    @Test
    public void relativeTimeNamesItsUnit() {
        long now = System.currentTimeMillis();
        // The unit follows the size of the gap: 5 minutes back is named in minutes and 2 days back
        // in days.
        assertEquals("5 minutes ago", AndroidUtils.formatRelativeTime(now - TimeUnit.MINUTES.toMillis(5)));
        assertEquals("2 days ago", AndroidUtils.formatRelativeTime(now - TimeUnit.DAYS.toMillis(2)));
    }

    @Test
    public void desDecryptOfAStringGivesThePlainText() {
        // Under this key the cipher text of "msg1526" is the ASCII "T0Mpw>]c".
        assertEquals("T0Mpw>]c", new String(CryptoUtils.desEncrypt("msg1526".getBytes(), "testkey1")));
        assertEquals("msg1526", new String(CryptoUtils.desDecrypt("T0Mpw>]c", "testkey1")));
    }

    @Test
    public void unsupportedBatteryCurrentIsReadFromTheUevent() throws Exception {
        ShadowBatteryManager bm = Shadows.shadowOf((BatteryManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE));
        // Both properties report Integer.MIN_VALUE, which BatteryManager returns for an
        // unsupported property, so the helpers have to fall back to the uevent file set below.
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, Integer.MIN_VALUE);
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, Integer.MIN_VALUE);
        File uevent = File.createTempFile("uevent", null);
        FileUtil.writeText("POWER_SUPPLY_CURRENT_AVG=-97000\nPOWER_SUPPLY_CURRENT_NOW=-350000\n", uevent);
        BatteryUtil.batteryUevent = uevent;
        // Each uevent value is divided by 1000: the AVG line's -97000 gives getCurrent -97, and
        // the NOW line's -350000 gives getCurrentNow -350.
        assertEquals(-97, BatteryUtil.getCurrent());
        assertEquals(-350, BatteryUtil.getCurrentNow());
    }

    @Test
    public void channelIsEmptyWithoutEntryOrMetaData() {
        // Clearing the cache forces a fresh lookup, which finds neither a channel entry nor
        // meta-data here.
        AppUtil.channelCache = null;
        assertEquals("", AppUtil.getChannel());
    }

    @Test
    public void installApkStartsFromTheApplicationWithAContentUri() {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of the first data dir it met, and each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        try {
            // The application is not an activity, so the install intent needs
            // FLAG_ACTIVITY_NEW_TASK, which the last assertion checks.
            AppUtil.installApk(app, new File(app.getFilesDir(), "download/a.apk").getPath());
        } finally {
            ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        }
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.zenberia.multispace.androidx.fileProvider/download/a.apk", started.getData().toString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * parsePackage must call this method with the file and flags it was given, so the result is
     * the file name plus the flags, a.apk3.
     */
    public static class Parser {
        public Object parsePackage(File file, String destCodePath, DisplayMetrics metrics, int flags) {
            return file.getName() + flags;
        }
    }

    @Test
    public void parsePackageCallsTheParser() {
        assertEquals("a.apk3", PackageUtils.parsePackage(new Parser(), new File("a.apk"), null, new DisplayMetrics(), 3));
    }

    @Test
    public void downloadFileTellsACopyFromAFailure() throws Exception {
        File src = File.createTempFile("src", null);
        File dest = File.createTempFile("dest", null);
        FileUtil.writeText("data", src);
        // A file: URI is copied like a download. A missing source must give false rather than
        // throw.
        assertTrue(AndroidUtils.downloadFile(src.toURI().toString(), dest.getPath()));
        assertEquals("data", FileUtil.readText(dest));
        assertFalse(AndroidUtils.downloadFile(new File(src.getPath() + "-missing").toURI().toString(), dest.getPath()));
    }
}
