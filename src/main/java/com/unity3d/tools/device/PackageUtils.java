package com.unity3d.tools.device;

import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Method;

public class PackageUtils {
    public static Object parsePackage(Object packageParser, File scanFile, String destCodePath, DisplayMetrics mMetrics1, int flags) {
        try {
            Method mPackageParser_parsePackageMethod = packageParser.getClass().getDeclaredMethod("parsePackage",
                    File.class, String.class, DisplayMetrics.class, int.class);
            return mPackageParser_parsePackageMethod.invoke(packageParser, scanFile, destCodePath, mMetrics1, flags);
        } catch (Throwable t1) {
            throw new RuntimeException(t1);
        }
    }

    public static boolean callCollectCertificates(Object packageParser, Object packageParser_Package, int flags) {
        try {
            Class<?> cls = packageParser_Package.getClass();
            Method mPackageParser_collectCertificatesMethod = packageParser.getClass().getDeclaredMethod("collectCertificates",
                    cls, int.class);
            return (Boolean) mPackageParser_collectCertificatesMethod.invoke(packageParser, packageParser_Package, flags);
        } catch (Throwable t1) {
            throw new RuntimeException(t1);
        }

    }

}
