// Stand-in for the virtual-app sandbox's file helper (not served here).
package com.elrozo.virtual.helper.utils;

import java.io.File;

public class FileUtils {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
