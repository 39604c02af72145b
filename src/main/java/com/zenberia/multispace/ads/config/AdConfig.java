/*
 * Collects the constants the ad code keys on: provider source codes, ad formats, app and ad unit
 * ids, and scene names. Other classes compare against these strings or use them as lookup keys.
 * Two examples are AdConfigItem.createDefault and the per-scene id map in ProxyAdProvider.
 */
package com.zenberia.multispace.ads.config;

public class AdConfig {
    /**
     * Codes are strings. PriorityItem.source holds one of them, and getProviderId returns one.
     */
    public interface AdProviderCodes {
        String ADMOB_SOURCE = "1001";
        String ADMOB_OPEN_SOURCE = "1002";
        String MAX_SOURCE = "1004";

        String RESUME_SOURCE = "1007";

        String PROXY_SOURCE = "1009";
    }
    public enum AdFormat {
        BANNER, INSERT, NATIVE
    }

    /**
     * These id fields are static but not final, so any code can reassign them at runtime.
     */
    public static class AppIds {
        public static String PRIMARY_APP_ID = "PLACEHOLDER_APP_ID_1";
        public static String SECONDARY_APP_ID = "PLACEHOLDER_APP_ID_2";
    }

    public static class AdUnitIds {
        public static String FIRST_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
        public static String SECOND_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
        public static String THIRD_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";
    }

    public static class SplashUnitIds {
        public static String UNIT_ID = "ca-app-pub-0000000000000000/0000000004";
    }

    /**
     * Scene names are the position strings passed through the ad calls. createDefault branches on
     * them, and ProxyAdProvider keys its id map by them.
     */
    public static class AdScenes {
        public static String MAIN_BANNER_SCENE = "ad_scene_main_banner";
        public static String MAIN_NATIVE_SCENE = "ad_scene_main_native";
        public static String MAIN_INSERT_SCENE = "ad_scene_main_insert";
        public static String VAPP_SPLASH_INSERT_SCENE = "ad_scene_vapp_splash_insert";
        public static String SHORTCUT_INSERT_SCENE = "ad_scene_shortcut_insert";

        public static String RESUME_INSERT_SCENE = "ad_scene_resume_insert";
    }
}
