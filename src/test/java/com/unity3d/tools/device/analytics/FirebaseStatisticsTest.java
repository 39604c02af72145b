/*
 * Checks FirebaseStatistics through the log lines written under the FirebaseAnalytics tag. Each
 * event must carry its own value plus the common app and device params. Ad revenue must build up
 * until it reaches one cent, then go out as a single event, after which the total is reset.
 */
package com.unity3d.tools.device.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.unity3d.tools.device.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FirebaseStatisticsTest {

    /** What the FirebaseAnalytics stand-in recorded, one "name Bundle[{...}]" line per event. */
    private static List<ShadowLog.LogItem> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics");
    }

    private static String lastEvent() {
        // Gives an empty string when nothing was logged, so the startsWith checks fail instead of
        // throwing.
        return events().isEmpty() ? "" : events().get(events().size() - 1).msg;
    }

    @Test
    public void eventCarriesItsValueAndTheCommonParams() {
        FirebaseStatistics.getInstance().sendEventWithValue("mode_switch", "mode", "advanced");

        String msg = lastEvent();
        assertTrue(msg, msg.startsWith("mode_switch "));
        for (String p : new String[]{"mode=advanced", "app_version=6", "android_version=" + Build.VERSION.RELEASE,
                "mid=" + DeviceInfo.getMid(), "brand=" + Build.BRAND, "model=" + Build.MODEL,
                "region=" + Locale.getDefault().getCountry().toUpperCase()}) {
            assertTrue(p + " in " + msg, msg.contains(p));
        }
    }

    @Test
    public void adRevenueIsSummedUntilOneCentThenSentAndReset() {
        FirebaseStatistics stats = FirebaseStatistics.getInstance();
        // 0.006 is under one cent, so it is only stored: reading it back with a -1 default gives
        // 0.006, and no revenue event goes out.
        stats.accumulateAdsRevenue(0.006);
        assertEquals(0.006f, FirebaseStatistics.getTotalAdsRevenue(-1f), 1e-6);
        assertFalse(lastEvent().startsWith("Total_Ads_Revenue_001"));

        // 0.006 + 0.005 = 0.011 passes one cent, so the event is sent with a value containing 0.01
        // and the stored total drops back to 0.
        stats.accumulateAdsRevenue(0.005);
        assertTrue(lastEvent(), lastEvent().startsWith("Total_Ads_Revenue_001 ") && lastEvent().contains("value=0.01"));
        assertEquals(0f, FirebaseStatistics.getTotalAdsRevenue(-1f), 0f);
    }
}
