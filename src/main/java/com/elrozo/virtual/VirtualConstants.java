/*
 * Holds compile-time constants for the host: a version label, a debug switch fixed to false, host
 * and add-on package names, an add-on authority prefix and a sentinel index.
 */
package com.elrozo.virtual;

public final class VirtualConstants {
    public static final String VERSION = "V3.2.0";
    public static final boolean DEBUG_ENABLED = false;

    public static final String HOST_PACKAGE = "com.elrozo.virtual";
    public static final String BUILD_TYPE = "release";
    public static final String EMPTY_STRING_ONE = "";
    public static final String EMPTY_STRING_TWO = "";
    public static final String ADDON_PACKAGE_PREFIX = "com.zenberia.multispace.androidx";
    public static final String ADDON_PACKAGE_ARM32 = "com.zenberia.multispace.androidx.addon.arm32";
    /**
     * Kept with the same value as HOST_PACKAGE, so code still using this name resolves to the same
     * package.
     */
    @Deprecated
    public static final String LEGACY_HOST_PACKAGE = "com.elrozo.virtual";

    /**
     * -1 lies outside every valid array or list position, so it can mark "no index".
     */
    public static final int INVALID_INDEX = -1;

    public static final String ADDON_AUTHORITY_PREFIX = "com.zenberia.multispace.androidx.addon.arm32.authority32_prefix";
}
