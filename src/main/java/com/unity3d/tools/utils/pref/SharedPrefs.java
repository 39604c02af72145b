/*
 * Typed get and put wrappers over SharedPreferences, resolved on every call from the Application
 * held by AppContext, which must already be set since nothing here initialises it. Each short form
 * passes a null file name, which selects the default file. Writes use apply, so the new value is
 * readable from memory at once while the disk write finishes in the background.
 */
package com.unity3d.tools.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.GsonUtils;

import java.util.HashMap;

/**
 * Static access to the app's default SharedPreferences file; the forms with a file name use
 * that file instead.
 */
public class SharedPrefs {

    /**
     * A named file is opened in private mode and is a separate store from the default one, so a
     * key written with a name is not seen by the short forms.
     */
    private static SharedPreferences prefs(String file) {
        Context context = AppContext.getContext();
        return file == null ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return getBoolean(key, def, null);
    }

    public static boolean getBoolean(String key, boolean def, String file) {
        // def is returned only when the key is absent; a key stored under another type makes the
        // read throw ClassCastException.
        return prefs(file).getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(key, value, null);
    }

    public static void putBoolean(String key, boolean value, String file) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return getLong(key, def, null);
    }

    public static long getLong(String key, long def, String file) {
        return prefs(file).getLong(key, def);
    }

    public static void putLong(String key, long value) {
        putLong(key, value, null);
    }

    public static void putLong(String key, long value, String file) {
        prefs(file).edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return getInt(key, def, null);
    }

    public static int getInt(String key, int def, String file) {
        return prefs(file).getInt(key, def);
    }

    public static void putInt(String key, int value) {
        putInt(key, value, null);
    }

    public static void putInt(String key, int value, String file) {
        prefs(file).edit().putInt(key, value).apply();
    }

    public static String getString(String key, String def) {
        return getString(key, def, null);
    }

    public static String getString(String key, String def, String file) {
        return prefs(file).getString(key, def);
    }

    public static void putString(String key, String value) {
        putString(key, value, null);
    }

    public static void putString(String key, String value, String file) {
        // A null value removes the key, so a later getString returns def.
        prefs(file).edit().putString(key, value).apply();
    }

    public static float getFloat(String key, float def) {
        return getFloat(key, def, null);
    }

    public static float getFloat(String key, float def, String file) {
        return prefs(file).getFloat(key, def);
    }

    public static void putFloat(String key, float value) {
        putFloat(key, value, null);
    }

    public static void putFloat(String key, float value, String file) {
        prefs(file).edit().putFloat(key, value).apply();
    }

    /**
     * The map is kept as JSON under the key; empty when nothing is stored.
     */
    public static HashMap<String, String> getMap(String key) {
        // The anonymous TypeToken subclass carries the HashMap<String, String> type to Gson at
        // runtime; a null result from GsonUtils is replaced by a new empty map, so callers never
        // get null.
        HashMap<String, String> map = GsonUtils.fromJson(getString(key, ""),
                new TypeToken<HashMap<String, String>>() {});
        return map != null ? map : new HashMap<>();
    }

    public static void putMap(String key, HashMap<String, String> map) {
        // The whole map is stored as one JSON string, so changing a single entry means reading it
        // with getMap, editing it and writing it back.
        putString(key, GsonUtils.toJson(map));
    }
}
