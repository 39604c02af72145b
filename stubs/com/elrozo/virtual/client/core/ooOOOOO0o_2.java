// Stand-in for the virtual-app sandbox's config base (not served here): the values the host app
// hands to the sandbox (notification texts and icon, host and 32-bit plugin packages).
package com.elrozo.virtual.client.core;

public abstract class ooOOOOO0o_2 {

    // how a package's native libraries are loaded
    public enum Oo00oOooOoooO {
        UseRealLib
    }

    // notification title
    public abstract String O0ooO0O0ooo0o();

    // notification description
    public abstract String o00ooOOOo0OO();

    // notification icon
    public abstract int ooOOOOO0o();

    // host package
    public abstract String OOO0ooOoO0O();

    // 32-bit plugin package
    public abstract String oOO00OO0Oo0();

    public abstract Oo00oOooOoooO Oo00oOooOoooO(String packageName);

    public abstract boolean o0oOoooOoo00o(String packageName);

    public abstract boolean O000OOOooOO();

    public abstract boolean o0OooOoo00o();

    public boolean OoOOo0ooO00O0() {
        return false;
    }
}
