// Stand-in for the virtual-app sandbox's never-clone lists (not served here).
package com.elrozo.virtual;

import java.util.Arrays;
import java.util.Collection;

public class ExcludedPackages {
    // Google services the sandbox shares with the host
    public static final Collection<String> SHARED_PACKAGES = Arrays.asList(
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending");
    // the sandbox itself and its plugin
    public static final Collection<String> SANDBOX_PACKAGES = Arrays.asList(
            VirtualConstants.HOST_PACKAGE, VirtualConstants.ADDON_PACKAGE_ARM32);
}
