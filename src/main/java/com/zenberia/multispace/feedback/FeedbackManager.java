/*
 * Lists the activities that handle a mailto: intent and starts the chosen one with an addressed,
 * pre-filled message. loadEmailApps fills a shared list, and getEmailApps returns copies of it, so
 * getEmailApps is empty until loadEmailApps has run. sendFeedback takes one of those items and
 * also sends a statistics event.
 */
package com.zenberia.multispace.feedback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenberia.multispace.R;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.analytics.StatisticsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed email apps and hands the feedback text to the one picked.
 */
public class FeedbackManager {
    private static final String FEEDBACK_EMAIL = "feedback@app.example";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * object.
     */
    private static volatile FeedbackManager instance;
    /**
     * Only loadEmailApps writes this list. Callers get copies, so changes to a returned list don't
     * reach it.
     */
    private final List<FeedbackItem> emailApps = new ArrayList<>();

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    instance = new FeedbackManager();
                }
            }
        }
        return instance;
    }

    /**
     * Queries the apps that answer a mailto: intent; the result is kept for getEmailApps.
     */
    public List<FeedbackItem> loadEmailApps() {
        PackageManager pm = AppContext.getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Cleared first so that a second call replaces the list instead of appending duplicate
        // entries.
        emailApps.clear();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            FeedbackItem item = new FeedbackItem();
            // isDefault marks activities that handle the default category for this intent.
            item.isPreferred = info.isDefault;
            item.packageName = info.activityInfo.packageName;
            item.className = info.activityInfo.name;
            item.label = String.valueOf(info.loadLabel(pm));
            item.icon = info.loadIcon(pm);
            emailApps.add(item);
        }
        // A copy is returned, so the caller may sort or trim it freely.
        return new ArrayList<>(emailApps);
    }

    /**
     * The apps found by the last loadEmailApps call.
     */
    public List<FeedbackItem> getEmailApps() {
        return new ArrayList<>(emailApps);
    }

    /**
     * Opens the chosen email app with the feedback text filled in.
     */
    public void sendFeedback(FeedbackItem item, String text) {
        Context context = AppContext.getContext();
        StatisticsHelper.getInstance().sendNormalStatistics("feedback", "feedback_by_email", false);
        // The address travels in the mailto: URI, while the subject and the body go as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
        // Naming the package and class sends the intent straight to the picked app, with no system
        // chooser.
        intent.setClassName(item.packageName, item.className);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Android requires NEW_TASK when startActivity is called from a context that is not an
        // activity, and AppContext is initialised with the Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
