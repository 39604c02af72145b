package com.zenberia.multispace.application;

import android.app.Application;
import android.content.Context;

import com.unity3d.tools.device.AppContext;

/**
 * The app's Application: sets the global context first, then starts each part.
 */
public class MultiSpaceApplication extends Application {
    private static MultiSpaceApplication instance;

    public static MultiSpaceApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        AppContext.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
