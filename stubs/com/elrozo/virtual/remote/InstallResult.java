// Stand-in for the virtual-app sandbox's install result (not served here).
package com.elrozo.virtual.remote;

public class InstallResult {
    // success
    public boolean oOO00OO0Oo0;
    // error text
    public String OOO0ooOoO0O;

    public InstallResult(boolean success, String error) {
        oOO00OO0Oo0 = success;
        OOO0ooOoO0O = error;
    }
}
