/*
 * Decides whether an APK's manifest marks the app as needing a secure environment. It loads the
 * APK into a fresh AssetManager built through reflection mirrors, opens its binary
 * AndroidManifest.xml and walks the pull-parser events. A flag tracks whether the walk is inside
 * application, and only property elements seen while it is set are tested. Any failure is logged
 * and treated as no requirement, and finally closes the parser and AssetManager once they exist.
 */
package com.zenberia.multispace.apps;

import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import mirror.android.content.res.AssetManagerMirror;

/**
 * Reads an APK's manifest for an application-level {@code REQUIRE_SECURE_ENV} property.
 */
public class PackageBlacklist {

    /**
     * Matched as a substring of the property name, so a name such as
     * "com.example.REQUIRE_SECURE_ENV" also counts.
     */
    private static final String KEY_REQUIRE_SECURE_ENV = "REQUIRE_SECURE_ENV";

    /**
     * Check whether the {@code <application>} of an APK declares a property whose name
     * contains "REQUIRE_SECURE_ENV" and whose value is "1".
     *
     * @param apkPath path to the apk file to check
     */
    public static boolean requiresSecureEnv(String packageName, String apkPath) {
        XmlResourceParser closeable = null;
        AssetManager assetManager = null;
        int type;
        try {
            // The APK is added to its own new AssetManager, and the cookie that comes back selects
            // that APK when the manifest is opened.
            assetManager = AssetManagerMirror.ctor.newInstance();
            Integer apkCookie = AssetManagerMirror.addAssetPath.call(assetManager, apkPath);
            XmlResourceParser xmlParser = AssetManagerMirror.openXmlResourceParser.call(assetManager, apkCookie, "AndroidManifest.xml");
            // Without a manifest parser there is nothing to check, so the answer is false.
            if (xmlParser == null) {
                return false;
            }
            closeable = xmlParser;
            XmlResourceParser parser = xmlParser;
            boolean foundApplication = false;
            // getEventType reads the current event, and parser.next() at the end of the loop
            // advances. The first pass therefore sees START_DOCUMENT, which matches no case.
            while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (TAG_APPLICATION.equals(tag)) {
                            // The flag stays true for nested elements as well, so a property
                            // inside an activity under application is also tested.
                            foundApplication = true;
                            break;
                        }

                        if (!foundApplication) {
                            break;
                        }

                        // Only properties with exactly two attributes are considered, and order
                        // matters: name must be attribute 0 and value attribute 1. A reversed
                        // order, or a value of "true", does not match.
                        if (!TAG_PROPERTY.equals(tag) || parser.getAttributeCount() != 2) {
                            break;
                        }

                        String an1 = parser.getAttributeName(0);
                        String av1 = parser.getAttributeValue(0);
                        String an2 = parser.getAttributeName(1);
                        String av2 = parser.getAttributeValue(1);
                        if (ATTR_NAME.equals(an1)
                                && av1.contains(KEY_REQUIRE_SECURE_ENV)
                                && ATTR_VALUE.equals(an2)
                                && "1".equals(av2)) {
                            // Returns on the first match; the finally block still closes the
                            // parser and the AssetManager.
                            return true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (TAG_APPLICATION.equals(parser.getName())) {
                            // Leaving application clears the flag, so properties that appear after
                            // it do not count.
                            foundApplication = false;
                        }
                        break;
                }

                parser.next();
            }
        } catch (Throwable e) {
            // Any Throwable, including reflection and parse errors, is logged here and falls
            // through to return false.
            Log.e("requireSecureEnv", "check REQUIRE_SECURE_ENV failed: "
                    + e.getMessage());
        } finally {
            if (closeable != null) {
                closeable.close();
            }
            if (assetManager != null) {
                assetManager.close();
            }
        }

        return false;
    }

    private static final String TAG_APPLICATION = "application";
    private static final String TAG_PROPERTY = "property";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
}
