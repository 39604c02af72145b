/*
 * Supplies the sandbox's settings by overriding SandboxConfig. Notification title, description and
 * icon come from app resources, and the host and plugin package names are fixed strings. Every
 * package gets LibMode.UseRealLib.
 */
package com.zenberia.multispace.va;

import com.zenberia.multispace.R;
import com.elrozo.virtual.client.core.SandboxConfig;
import com.unity3d.tools.device.AppContext;

public class VirtualAppConfig extends SandboxConfig {

    // Notification title
    @Override
    public String getNotificationTitle() {
        return AppContext.getContext().getResources().getString(R.string.notify_title);
    }

    @Override
    public SandboxConfig.LibMode getLibMode(String packageName) {
        return SandboxConfig.LibMode.UseRealLib;
    }

    @Override
    public boolean OoOOo0ooO00O0() {
        // Defers to the SandboxConfig default unchanged.
        return super.OoOOo0ooO00O0();
    }

    // Notification description
    @Override
    public String getNotificationDesc() {
        return AppContext.getContext().getResources().getString(R.string.notify_desc);
    }

    @Override
    public boolean o0oOoooOoo00o(String packageName) {
        // Returns true for exactly two package names and false for every other. A null name also
        // gives false, since equals is called on the literals.
        if("com.tencent.tmgp.cf".equals(packageName)){
            return true;
        }
        if("com.tencent.tmgp.pubgmhd".equals(packageName)){
            return true;
        }

        return false;
    }

    @Override
    public boolean O000OOOooOO() {
        // Fixed answers that ignore all input: false here and true from o0OooOoo00o.
        return false;
    }

    @Override
    public boolean o0OooOoo00o() {
        return true;
    }

    // Package name of the arm32 addon
    @Override
    public String getPluginPackageName() {
        return "com.zenberia.multispace.androidx.addon.arm32";
    }

    @Override
    public int getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }

    // Host package name
    @Override
    public String getHostPackageName() {
        return "com.zenberia.multispace.androidx";
    }

}
