// Stand-in for the virtual-app sandbox's config base (not served here): the values the host app
// hands to the sandbox (notification texts and icon, host and 32-bit plugin packages).
package com.elrozo.virtual.client.core;

public abstract class SandboxConfig {

    // how a package's native libraries are loaded
    public enum LibMode {
        UseRealLib
    }

    // notification title
    public abstract String getNotificationTitle();

    // notification description
    public abstract String getNotificationDesc();

    // notification icon
    public abstract int getNotificationIcon();

    // host package
    public abstract String getHostPackageName();

    // 32-bit plugin package
    public abstract String getPluginPackageName();

    public abstract LibMode getLibMode(String packageName);

    public abstract boolean o0oOoooOoo00o(String packageName);

    public abstract boolean O000OOOooOO();

    public abstract boolean o0OooOoo00o();

    public boolean OoOOo0ooO00O0() {
        return false;
    }
}
