// Stand-in for the virtual-app sandbox's client-process info (not served here): no clone runs
// under the stand-in, so there is no current package.
package com.elrozo.virtual.client;

public class ClientProcess {
    private static final ClientProcess INSTANCE = new ClientProcess();

    public static ClientProcess get() {
        return INSTANCE;
    }

    public String getCurrentPackage() {
        return null;
    }

    public String getCurrentPackageVersion() {
        return null;
    }
}
