/*
 * Confirms that a boolean written through SharedPrefs is read back by FeatureFlags under the same
 * key, and that a map of recommended apps survives a set then get.
 */
package com.unity3d.tools.utils.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenberia.multispace.apps.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsTest {

    @Test
    public void valuesPutThroughSharedPrefsAreReadByFeatureFlags() {
        String key = FeatureFlags.KEY_WHATS_WEB_DIALOG_NOT_REMIND;
        // The flag starts false, so the later true read can only come from the put.
        assertFalse(FeatureFlags.getFlag(key));
        SharedPrefs.putBoolean(key, true);
        assertTrue(FeatureFlags.getFlag(key));

        HashMap<String, String> apps = new HashMap<>();
        apps.put("com.example.chat", "1");
        FeatureFlags.setLocalDelRecommendApps(apps);
        assertEquals(apps, FeatureFlags.getLocalDelRecommendApps());
    }
}
