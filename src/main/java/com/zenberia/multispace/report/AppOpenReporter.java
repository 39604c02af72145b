/*
 * Sends app usage analytics events. Starting the daily report sends a service-start event and arms
 * a repeating timer that sends a service-alive event at most once per calendar day; opening the
 * app sends main-open and app_open events. The last alive report time persists in shared
 * preferences, so the daily limit holds across restarts.
 */
package com.zenberia.multispace.report;

import com.unity3d.tools.device.AndroidUtils;
import com.unity3d.tools.device.analytics.FirebaseStatistics;
import com.unity3d.tools.device.analytics.StatisticsHelper;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AppOpenReporter {
    private static volatile AppOpenReporter instance;
    private Timer timer;

    private AppOpenReporter() {
    }

    public static AppOpenReporter getInstance() {
        if (instance == null) {
            synchronized (AppOpenReporter.class) {
                if (instance == null) {
                    instance = new AppOpenReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Compares only the day of year in the default time zone: a report at 23:50 on day 100 and a
     * check at 00:05 on day 101 returns true. With no stored time, the epoch date is used for the
     * comparison.
     */
    private boolean isNewDaySinceLastReport() {
        long latest = SharedPrefs.getLong("sp_report_daily_notify_succ_timestamp", 0);
        Calendar now = Calendar.getInstance();

        Calendar prev = Calendar.getInstance();
        prev.setTimeInMillis(latest);

        return now.get(Calendar.DAY_OF_YEAR) != prev.get(Calendar.DAY_OF_YEAR);
    }

    public void startDailyReport() {
        FirebaseStatistics.getInstance().sendServiceStart();
        // Each call replaces the previous Timer thread, so only one checker runs. The first check
        // runs 5000 ms after scheduling.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Checks every five minutes whether the daily report is still due
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isNewDaySinceLastReport()) {
                    AndroidUtils.formatDay(new Date());
                    FirebaseStatistics.getInstance().sendServiceAlive();
                    // The timestamp is written after sending, so later checks on the same day
                    // return false.
                    SharedPrefs.putLong("sp_report_daily_notify_succ_timestamp", System.currentTimeMillis());
                }
            }
        }, 5000, 5 * 60 * 1000);
    }

    /**
     * Independent of the timer; each call sends both open events.
     */
    public void onAppOpen() {
        FirebaseStatistics.getInstance().sendMainOpen();
        StatisticsHelper.getInstance().sendNormalStatistics("app_env", "app_open", true);
    }

    /**
     * Same as startDailyReport, so calling it again also resends the service-start event and
     * restarts the timer.
     */
    public void start() {
        startDailyReport();
    }
}
