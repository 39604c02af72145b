package com.unity3d.tools.device;

import android.app.Application;
import android.content.Context;

/**
 * Holds the Application for code that has no Context of its own. The Application sets it in
 * attachBaseContext; init() fills it from the running process when it is still unset.
 */
public class AppContext {
    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }

    public static void init() {
        if (sApplication == null) {
            try {
                sApplication = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static Context getContext() {
        return sApplication;
    }

    public static Context getApplicationContext() {
        return sApplication;
    }

    public static Context get() {
        return sApplication;
    }
}
