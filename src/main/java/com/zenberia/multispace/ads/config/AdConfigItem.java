/*
 * Holds one scene's ad settings, read from JSON through the Gson names. The settings are an on/off
 * flag, a provider priority list, a minimum gap between shows and a grace period after install.
 * When nothing usable is stored, AdConfigStore falls back to createDefault. The time checks
 * compare the current clock against the install time from AppPrefs or the last-show time from
 * AdConfigStore.
 */
package com.zenberia.multispace.ads.config;

import android.text.TextUtils;

import com.zenberia.multispace.base.AppPrefs;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AdConfigItem {
    @SerializedName("show_interval")
    public int showIntervalMinutes;

    @SerializedName("is_show")
    public boolean showEnabled;

    @SerializedName("priority_v2")
    public List<PriorityItem> priorityList;

    @SerializedName("new_user_avoid_time")
    public int newUserAvoidMinutes;


    /**
     * The main insert scene starts disabled and every other scene starts enabled. Each default has
     * exactly one priority entry with an empty ad id. For example, SHORTCUT_INSERT_SCENE gets
     * ADMOB_OPEN_SOURCE and a 1-minute interval, while an unknown scene gets MAX_SOURCE and
     * interval 0.
     */
    public static AdConfigItem createDefault(String adPosition) {
        AdConfigItem item = new AdConfigItem();
        boolean result = !TextUtils.equals(adPosition, AdConfig.AdScenes.MAIN_INSERT_SCENE);
        item.showEnabled = result;
        item.priorityList = new ArrayList<>();
        PriorityItem adNetwork;
        if (TextUtils.equals(adPosition, AdConfig.AdScenes.MAIN_NATIVE_SCENE)) {
            adNetwork = new PriorityItem(AdConfig.AdProviderCodes.ADMOB_SOURCE, "");
        } else if (TextUtils.equals(adPosition, AdConfig.AdScenes.MAIN_INSERT_SCENE) || TextUtils.equals(adPosition, AdConfig.AdScenes.SHORTCUT_INSERT_SCENE)) {
            adNetwork = new PriorityItem(AdConfig.AdProviderCodes.ADMOB_OPEN_SOURCE, "");
        } else {
            adNetwork = new PriorityItem(AdConfig.AdProviderCodes.MAX_SOURCE, "");
        }

        item.priorityList.add(adNetwork);
        item.showIntervalMinutes = 0;
        if (TextUtils.equals(adPosition, AdConfig.AdScenes.SHORTCUT_INSERT_SCENE)) {
            item.showIntervalMinutes = 1;
        }
        item.newUserAvoidMinutes = 0;
        return item;
    }

    /**
     * Example: with a 30-minute avoid time and an install 10 minutes ago, 600000 < 1800000, so
     * this returns true. With 0 minutes it is false unless the install time is ahead of the clock.
     */
    public boolean isNewUserAvoid() {
        long time = System.currentTimeMillis() - AppPrefs.getInstallTime();
        return time < TimeUnit.MINUTES.toMillis(newUserAvoidMinutes);
    }

    /**
     * A type never shown reads 0 as its last time, so the elapsed time is huge and this returns
     * false.
     */
    public boolean isWithinIntervalMinutes(String type) {
        long time = System.currentTimeMillis() - AdConfigStore.getLastShowTime(type);
        return time < TimeUnit.MINUTES.toMillis(showIntervalMinutes);
    }

    /**
     * Converts the same field as seconds, so a value of 1 gives a 1000 ms window instead of 60000.
     */
    public boolean isWithinIntervalSeconds(String type) {
        long time = System.currentTimeMillis() - AdConfigStore.getLastShowTime(type);
        return time < TimeUnit.SECONDS.toMillis(showIntervalMinutes);
    }



    /**
     * Pairs a provider source code with the ad unit id to request from it.
     */
    public static class PriorityItem {
        public PriorityItem(String sourceId, String adId) {
            this.source = sourceId;
            this.adId = adId;
        }

        @SerializedName("source")
        public String source;
        @SerializedName("ad_id")
        public String adId;

    }


}
