/*
 * Drives FeedbackActivity under Robolectric. Fake mail apps are registered for a mailto: SENDTO
 * intent, text is typed into the editor, and the send button is clicked. The tests then check
 * whether a picker dialog appears or the single mail app is started directly with the text as
 * EXTRA_TEXT. They also check the refusal toasts for blank and short text. A last test calls
 * FeedbackPagerAdapter.setItems twice and checks that the page count does not grow.
 */
package com.zenberia.multispace.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.zenberia.multispace.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * Long enough to get past the length check that the refusal test runs into with "too short".
     */
    private static final String TEXT = "The clone of my chat app crashes on start";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call adds another ResolveInfo matching ACTION_SENDTO with a mailto: URI, so two calls
     * make two candidate mail apps. The label is the package name.
     */
    private void addMailApp(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Compose";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
    }

    /**
     * Builds a fresh activity from createIntent on every call, so a second send in one test starts
     * from an empty editor. The idle lets work posted by the click run before the caller checks
     * the result.
     */
    private FeedbackActivity send(String text) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
                FeedbackActivity.createIntent()).setup().get();
        ((EditText) activity.findViewById(R.id.editor)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Consumes the next started activity. It must target the chosen package's component and carry
     * the typed feedback as EXTRA_TEXT.
     */
    private void assertSentTo(String pkg) {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(pkg, sent.getComponent().getPackageName());
        assertEquals(TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twoMailAppsOpenPickerAndSendToChosen() {
        addMailApp("mail.one");
        addMailApp("mail.two");
        send(TEXT);
        // With two matching apps, the activity shows a FeedbackDialog instead of sending.
        FeedbackDialog dialog = (FeedbackDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewPager pager = dialog.findViewById(R.id.view_pager);
        // The pager's first page is a GridView of the apps. Position 1 is the second registered
        // app, so the mail must go to mail.two.
        GridView page = (GridView) pager.getChildAt(0);
        page.performItemClick(null, 1, 0);
        assertSentTo("mail.two");
    }

    @Test
    public void oneMailAppSendsDirectly() {
        addMailApp("mail.one");
        send(TEXT);
        // With a single match, no dialog is created at all, and the text goes straight to that
        // app.
        assertNull(ShadowDialog.getLatestDialog());
        assertSentTo("mail.one");
    }

    @Test
    public void emptyAndShortFeedbackAreRefused() {
        // Two spaces count as empty and get the empty_feedback toast.
        FeedbackActivity activity = send("  ");
        assertEquals(activity.getString(R.string.empty_feedback), ShadowToast.getTextOfLatestToast());
        activity = send("too short");
        // "too short" gets the lack-of-words message, which the test expects formatted with 11.
        assertEquals(String.format(activity.getString(R.string.feedback_lack_words), 11),
                ShadowToast.getTextOfLatestToast());
        // Neither refused send starts any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void reloadedItemsReplaceOldPages() {
        FeedbackPagerAdapter adapter = new FeedbackPagerAdapter(app);
        // Loading the same five items twice leaves 2 pages. This shows the second call replaces
        // the pages instead of adding to them.
        adapter.setItems(Collections.nCopies(5, new FeedbackItem()));
        adapter.setItems(Collections.nCopies(5, new FeedbackItem()));
        assertEquals(2, adapter.getCount());
    }
}
