/*
 * Holds process-wide boolean switches that any code can read or change. Each starts false except
 * appWidgetProviderEnabled, which starts true.
 */
package com.elrozo.virtual.hook;

public class FeatureFlags {

    public static boolean syncEnabled = false;

    public static boolean ignoreCallingPackageForNoOps = false;

    public static boolean hookCallingUidForNoOps = false;

    public static boolean ignoreCallingPackageForNoOpsScan = false;

    public static boolean hookCallingUidForNoOpsScan = false;

    public static boolean clearIdentityUid = false;

    public static boolean appWidgetProviderEnabled = true;
}
