/*
 * Holds app-wide constants for storage paths, time spans and byte sizes, and detects the device's
 * language and country codes once. That detection happens in the static initializer, which runs
 * when the class is first used. Both lookups go through the MultiSpaceApplication singleton, so
 * that instance must exist before any member here is touched.
 */
package com.zenberia.multispace.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenberia.multispace.application.MultiSpaceApplication;

import java.io.File;
import java.util.Locale;

public class AppEnvironment {

    public static boolean isInitialized;

    static {
        loadLanguage();
        loadCountry();
    }

    public static final String APP_DIR_NAME = "multispace";

    public interface StoragePaths {
        String ROOT_DIR = APP_DIR_NAME;

        String LOG_DIR = ROOT_DIR + File.separator + "log";

        String CRASH_DIR = ROOT_DIR + File.separator + "crash";

        String APK_DIR = ROOT_DIR + File.separator + "apk";
    }

    public interface TimeUnit {

        long MILLIS_PER_SECOND = 1000;

        /**
         * MILLIS_PER_SECOND is a long, so each product here is computed in long arithmetic; a day
         * comes to 86,400,000 ms.
         */
        long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

        long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

        long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    }

    public interface ByteSize {
        long MEGABYTE = 1024 * 1024;
    }

    public static String languageCode;

    public static String countryCode;

    private static void loadCountry() {

        //get country code
        TelephonyManager telephonyManager = (TelephonyManager) MultiSpaceApplication
                .getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager, countryCode stays null and the locale fallback below is not
        // tried.
        if (null == telephonyManager) return;

        countryCode = telephonyManager.getSimCountryIso().toUpperCase();

        // An empty SIM country, as with no SIM inserted, falls back to the default locale's
        // country, e.g. US.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry().toUpperCase();
        }

    }

    private static void loadLanguage() {
        final Resources resources = MultiSpaceApplication.getInstance().getResources();

        // Each missing step (resources, configuration, locale or language) falls back to English.
        if (null == resources) {
            languageCode = "en";
            return;
        }

        final Configuration configuration = resources.getConfiguration();

        if (null == configuration) {
            languageCode = "en";
            return;
        }

        final Locale locale = configuration.locale;

        if (null == locale) {
            languageCode = "en";
            return;
        }

        languageCode = locale.getLanguage();

        if (TextUtils.isEmpty(languageCode)) {
            languageCode = "en";
            return;
        }
    }

}
