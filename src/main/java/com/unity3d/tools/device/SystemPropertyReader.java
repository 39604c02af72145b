/*
 * Reads values from android.os.SystemProperties through reflection, because that class is hidden
 * from app code. Each getter looks up the class and method again on every call, then invokes the
 * matching static method with the key and the caller's default. On any failure, such as the class
 * being missing, a lookup being refused or the result failing to unbox, the getter logs through
 * Logger and returns the default; the one-argument get returns "". Nothing is cached between
 * calls.
 */
package com.unity3d.tools.device;

import com.unity3d.tools.device.log.Logger;

import java.lang.reflect.Method;

/**
 * reflect android.os.SystemProperties to access key-value properties
 * 
 */
public class SystemPropertyReader {
    private static final String TAG = "SystemProperties";

    public static boolean getBoolean(String key, boolean def) {
        boolean b = def;

        try {
            Class systemPropClz = Class.forName("android.os.SystemProperties");
            Method method = systemPropClz.getDeclaredMethod("getBoolean",
                    String.class, boolean.class);
            // The method is static, so the receiver is null. The boxed result is unboxed here. A
            // null return would throw, and the catch turns that into the default.
            b = (Boolean) method.invoke(null, key, def);
        } catch (Throwable e) {
           Logger.error(TAG, "getBoolean", key, e);
        }

        return b;
    }

    public static long getLong(String key, long def) {
        long l = def;
        try {
            Class systemPropClz = Class.forName("android.os.SystemProperties");
            Method method = systemPropClz.getDeclaredMethod("getLong",
                    String.class, long.class);
            // The long default must be passed boxed as a Long to match the long.class signature
            // that invoke unwraps.
            l = (Long) method.invoke(null, key, def);
        } catch (Throwable e) {
           Logger.error(TAG, "getLong", key, e);
        }

        return l;
    }

    public static int getInt(String key, int def) {
        int i = def;

        try {
            Class systemPropClz = Class.forName("android.os.SystemProperties");
            Method method = systemPropClz.getDeclaredMethod("getInt",
                    String.class, int.class);
            // The cast to Integer and the unboxing succeed only because the reflected method
            // returns int. A mismatch lands in the catch and leaves the default.
            i = (Integer) method.invoke(null, key, def);
        } catch (Throwable e) {
           Logger.error(TAG, "getInt", key, e);
        }

        return i;
    }

    public static String get(String key) {
        String s = "";
        try {
            Class systemPropClz = Class.forName("android.os.SystemProperties");
            Method method = systemPropClz.getDeclaredMethod("get", String.class);
            // With no default argument, the value from SystemProperties is returned as given. Only
            // a reflection failure yields the "" set above.
            s = (String) method.invoke(null, key);
        } catch (Throwable e) {
           Logger.error(TAG, "get", key, e);
        }

        return s;
    }

    public static String get(String key, String def) {
        String s = def;
        try {
            Class systemPropClz = Class.forName("android.os.SystemProperties");
            Method method = systemPropClz.getDeclaredMethod("get", String.class,
                    String.class);
            // The caller's default is passed through, so an unset key and a reflection failure
            // both return the same default.
            s = (String) method.invoke(null, key, def);
        } catch (Throwable e) {
           Logger.error(TAG, "get", key, e);
        }

        return s;
    }
}
