/*
 * Calls parsePackage and collectCertificates on a package-parser object through reflection. Each
 * method is looked up by name and parameter types on the object's runtime class on every call,
 * with no caching. Any failure, whether a missing method, an access error or an exception thrown
 * inside the call, is rethrown wrapped in a RuntimeException.
 */
package com.unity3d.tools.device;

import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Method;

public class PackageUtils {
    public static Object parsePackage(Object packageParser, File scanFile, String destCodePath, DisplayMetrics metrics, int flags) {
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            Method parsePackageMethod = packageParser.getClass().getDeclaredMethod("parsePackage",
                    File.class, String.class, DisplayMetrics.class, int.class);
            return parsePackageMethod.invoke(packageParser, scanFile, destCodePath, metrics, flags);
        } catch (Throwable t1) {
            throw new RuntimeException(t1);
        }
    }

    public static boolean callCollectCertificates(Object packageParser, Object packageParser_Package, int flags) {
        try {
            Class<?> cls = packageParser_Package.getClass();
            // The parameter type is taken from the package object's own class, so it must match
            // the declared signature exactly.
            Method collectCertificatesMethod = packageParser.getClass().getDeclaredMethod("collectCertificates",
                    cls, int.class);
            // A null result would fail on unboxing inside the try and so surfaces as a
            // RuntimeException too.
            return (Boolean) collectCertificatesMethod.invoke(packageParser, packageParser_Package, flags);
        } catch (Throwable t1) {
            throw new RuntimeException(t1);
        }

    }

}
