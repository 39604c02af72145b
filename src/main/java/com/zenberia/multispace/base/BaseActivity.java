/*
 * Base activity that calls a fixer on itself before the framework creates it, and on Android 12
 * (S) and later starts two services whenever it is created. It records when it has been destroyed
 * and runs view injection after every setContentView overload. Subclasses check
 * isActivityDestroyed before showing dialogs.
 */
package com.zenberia.multispace.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenberia.multispace.service.MultiSpaceService;
import com.zenberia.multispace.util.injection.ViewInjector;
import com.elrozo.virtual.client.stub.KeepAliveService;
import com.unity3d.tools.device.DeviceUtils;

public class BaseActivity extends FragmentActivity {
    public static final boolean isDebug = false;
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so whatever it changes is in place before the superclass
        // creation logic runs.
        com.elrozo.virtual.client.hook.delegate.ActivityFixer.fix(this);

        super.onCreate(savedInstanceState);
        // Below API 31 neither service is started from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            MultiSpaceService.start(this, DeviceUtils.getProcessName());

            KeepAliveService.start(BaseActivity.this);
        }
        isDestroyed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public boolean isActivityDestroyed(){
        // Becomes true in onDestroy and is reset to false by onCreate.
        return isDestroyed;
    }

    /**
     * 将实例注入到属性控件中
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Injection runs only after the superclass has set the content, so the views it binds
        // already exist.
        ViewInjector.inject(this);
    }

    /**
     * 将实例注入到属性控件中
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewInjector.inject(this);
    }
}
