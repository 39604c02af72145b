/*
 * Checks that confirming the tips dialog opens MainActivity and closes the tips screen.
 */
package com.zenberia.multispace.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenberia.multispace.MainActivity;
import com.zenberia.multispace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppBlockTipsActivityTest {

    @Test
    public void confirmOpensMainActivity() {
        WhatsAppBlockTipsActivity.start();
        // start() takes no context and launches through the application, so the intent it started
        // is read back and used to build the activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WhatsAppBlockTipsActivity activity = Robolectric.buildActivity(WhatsAppBlockTipsActivity.class, intent)
                .setup().get();
        // The dialog shown during setup is found through Robolectric's latest-dialog record, and
        // its confirm view is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
