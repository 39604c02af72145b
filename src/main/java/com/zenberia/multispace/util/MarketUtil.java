package com.zenberia.multispace.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens a package's page in an app store.
 */
public class MarketUtil {
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * market "google" asks the Play Store app; an empty one lets the system pick a store. Without
     * a store the web page opens instead.
     */
    public static void openMarket(Context context, String pkg, String market) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (TextUtils.equals(market, "google")) {
            intent.setPackage(GOOGLE_PLAY_PACKAGE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
