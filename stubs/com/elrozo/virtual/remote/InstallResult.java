// Stand-in for the virtual-app sandbox's install result (not served here).
package com.elrozo.virtual.remote;

public class InstallResult {
    public boolean success;
    // error text
    public String error;

    public InstallResult(boolean success, String error) {
        this.success = success;
        this.error = error;
    }
}
