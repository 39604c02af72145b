/*
 * Stores and reads an IBinder in a Bundle. On API 18 and later it uses the public
 * putBinder/getBinder; below that it calls the hidden putIBinder/getIBinder, which are looked up
 * by reflection once when the class loads.
 */
package com.unity3d.tools.device;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BundleUtils {
    static Method getIBinderMethod;
    static Method putIBinderMethod;

    static {
        // If either lookup fails, the stack trace is printed and the field stays null, but the
        // class still loads.
        try {
            getIBinderMethod = Bundle.class.getDeclaredMethod("getIBinder", String.class);
            putIBinderMethod = Bundle.class.getDeclaredMethod("putIBinder", String.class, IBinder.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(key, binder);
            return;
        }
        try {
            // Access or invocation failures are printed and swallowed, so the put silently has no
            // effect.
            putIBinderMethod.invoke(bundle, key, binder);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static IBinder getBinder(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return bundle.getBinder(key);
        }
        try {
            return (IBinder) getIBinderMethod.invoke(bundle, key);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Null signals a failed reflective call as well as an absent key.
        return null;
    }
}
