/*
 * Checks StarPraiseActivity.shouldShowPraise against the conditions it reads: the enter count in
 * FeatureFlags, an installed store package, the five-star-submitted flag and the last prompt time.
 * openPrompt launches the activity through launchPraise, builds it from the started intent and
 * returns the RatingDialog it shows. The other two tests check what submit does at the default
 * rating and at 3 stars.
 */
package com.zenberia.multispace.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.RatingBar;

import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.feedback.FeedbackActivity;
import com.zenberia.multispace.ui.dialog.RatingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StarPraiseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * launchPraise starts the activity from the application context. The captured intent is then
     * built into a real activity, whose setup shows the dialog.
     */
    private RatingDialog openPrompt() {
        StarPraiseActivity.launchPraise();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(StarPraiseActivity.class, intent).setup();
        return (RatingDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void shouldShowPraiseFollowsItsRules() {
        // With fresh flags and no entries counted, the prompt is not due.
        assertFalse(StarPraiseActivity.shouldShowPraise());
        // Ten recorded app entries are still not enough while no store package is installed.
        for (int i = 0; i < 10; i++) {
            FeatureFlags.incrementEnterAppCount();
        }
        // No store app yet.
        assertFalse(StarPraiseActivity.shouldShowPraise());
        PackageInfo store = new PackageInfo();
        // com.android.vending is the Play Store package, and its presence makes the prompt due.
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertTrue(StarPraiseActivity.shouldShowPraise());
        // A submitted five-star rating blocks the prompt. The flag is then reset so the time rule
        // can be checked on its own.
        FeatureFlags.setFiveStarSubmitted(true);
        assertFalse(StarPraiseActivity.shouldShowPraise());
        FeatureFlags.setFiveStarSubmitted(false);
        // Shown just now: the interval has not passed.
        FeatureFlags.saveLastFiveStarTime();
        assertFalse(StarPraiseActivity.shouldShowPraise());
    }

    @Test
    public void submitMarksRatedAndOpensStore() {
        // Submitting at the default rating marks the rating as submitted and starts an intent
        // whose data holds the app's store id.
        openPrompt().findViewById(R.id.tv_submit).performClick();
        assertTrue(FeatureFlags.isFiveStarSubmitted());
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("com.zenberia.multispace.androidx"));
    }

    @Test
    public void lowRatingOpensFeedback() {
        RatingDialog dialog = openPrompt();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(3);
        dialog.findViewById(R.id.tv_submit).performClick();
        assertFalse(FeatureFlags.isFiveStarSubmitted());
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
