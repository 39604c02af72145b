/*
 * Seeds the daily-report timestamp with a time one day ago and starts AppOpenReporter. It then
 * waits for the timestamp to move forward. Finally it calls the private isNewDaySinceLastReport by
 * reflection and expects false right after a report.
 */
package com.zenberia.multispace.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.tools.utils.pref.SharedPrefs;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppOpenReporterTest {
    /**
     * The SharedPrefs key where the reporter keeps the time of its last successful daily report.
     */
    private static final String KEY = "sp_report_daily_notify_succ_timestamp";

    @Test
    public void dailyReportFiresOnceADay() throws Exception {
        long yesterday = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        SharedPrefs.putLong(KEY, yesterday);
        AppOpenReporter reporter = AppOpenReporter.getInstance();
        reporter.start();
        // the first check runs 5 s after start
        for (int i = 0; i < 80 && SharedPrefs.getLong(KEY, 0) == yesterday; i++) {
            // Up to 80 rounds of 100 ms gives about 8 s of waiting, which covers the delay before
            // the first check.
            Thread.sleep(100);
        }
        assertTrue(SharedPrefs.getLong(KEY, 0) > yesterday);
        // Reflection is needed because the method is private. It must report no new day once the
        // timestamp was just written.
        Method due = AppOpenReporter.class.getDeclaredMethod("isNewDaySinceLastReport");
        due.setAccessible(true);
        assertFalse((Boolean) due.invoke(reporter));
    }
}
