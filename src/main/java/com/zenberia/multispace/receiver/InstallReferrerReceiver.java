/*
 * Handles a broadcast carrying a "referrer" extra. It sends the raw referrer to Firebase
 * analytics, then reads its utm_source parameter and sends that as a channel event when present.
 * Its event names are "new_install_referrer" and "new_install_channel".
 */
package com.zenberia.multispace.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.tools.device.analytics.FirebaseStatistics;

public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String UTM_SOURCE_ENCODED = "utm_source%3D";

    public static final String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String referrer = intent.getStringExtra("referrer");
        Log.i(TAG, "onReceive referrer " + referrer);

        // Missing or empty referrers produce no events at all.
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        FirebaseStatistics.getInstance().sendEventWithValue("new_install_referrer", "install_referrer", referrer);
        // The "?" prefix lets Uri treat the referrer as a query string for getQueryParameter.
        Uri uri = Uri.parse("?" + referrer);
        String channel = uri.getQueryParameter("utm_source");
        Log.i(TAG, "onReceive channel " + channel);
        if (TextUtils.isEmpty(channel)) return;

        FirebaseStatistics.getInstance().sendEventWithValue("new_install_channel", "channel", channel);
    }
}
