/*
 * Checks that RemoteConfigManager spreads one JSON document over FeatureFlags, WebConfigManager
 * and AdConfigStore. The JSON is written to a temp file, and a system property points at that
 * file. A second fetch made right away expects the earlier splash value to stay, which shows the
 * interval set by the first document holding back new values.
 */
package com.zenberia.multispace.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenberia.multispace.ads.config.AdConfig.AdScenes;
import com.zenberia.multispace.ads.config.AdConfigStore;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.download.WebConfigManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call writes a new temp file and repoints the property, so the next fetch reads this
     * JSON. Idling the main looper runs whatever the fetch posted there, so the assertions see the
     * applied values.
     */
    private void fetch(String json) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY, file.getPath());
        RemoteConfigManager.getInstance().fetch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a later test in the same JVM from reading this test's
        // leftover file.
        System.clearProperty(FirebaseRemoteConfig.CONFIG_FILE_PROPERTY);
    }

    @Test
    public void fetchAppliesEachConfigThenWaitsForItsInterval() throws Exception {
        fetch("{\"global_config\":{\"splash_ad_load_time\":3,\"data_fetch_interval\":60},"
                + "\"web_config\":{\"web_base_url\":\"http://cdn.test/base\",\"web_base_version\":1},"
                + "\"ad_scene_main_insert\":{\"is_show\":true,\"show_interval\":7}}");
        assertEquals(3, FeatureFlags.getSplashAdLoadTime());
        // The global data_fetch_interval of 60 is read back as the HTTP request cache time.
        assertEquals(60, FeatureFlags.getHttpReqCacheTime());
        assertEquals("http://cdn.test/base", WebConfigManager.getBaseUrl());
        assertEquals(7, AdConfigStore.loadConfig(AdScenes.MAIN_INSERT_SCENE).showIntervalMinutes);

        // This document asks for 9, yet the value stays 3 because the 60 interval from the first
        // fetch has not passed.
        fetch("{\"global_config\":{\"splash_ad_load_time\":9}}");
        assertEquals(3, FeatureFlags.getSplashAdLoadTime());
    }
}
