/*
 * Builds absolute paths for cached images inside one lazily chosen directory. It uses shared
 * storage only with storage permission and free space, else the app-private "image" folder. Each
 * getter checks isDirectory, so a missing directory or a plain file at that path triggers a new
 * choice.
 */
package com.zenberia.multispace.download2;

import android.text.TextUtils;

import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.util.StorageUtils;
import com.zenberia.multispace.util.StoragePaths;
import com.unity3d.tools.device.CryptoUtils;
import com.unity3d.tools.device.FileUtil;
import com.unity3d.tools.device.permission.PermissionUtils;

import java.io.File;

public class ImagePaths {
    /**
     * Shared by all three getters.
     */
    private static String cacheDir;

    private static String resolveImageDir() {
        String dir = PermissionUtils.hasStoragePermission()
                && StorageUtils.getAvailableSize(StoragePaths.multispacePath) > 0
                ? StoragePaths.multispacePath + "/image"
                : new File(MultiSpaceApplication.getInstance().getFilesDir(), "image").getAbsolutePath();
        File directory = new File(dir);
        // A plain file at this path is deleted first so mkdirs can create the directory.
        if (directory.isFile()) {
            FileUtil.deleteFile(directory);
        }
        FileUtil.mkdirs(dir);
        return dir;
    }

    public static String getImagePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Naming by the url's MD5 maps each url to one stable file whatever characters the url
        // has.
        String name = CryptoUtils.md5(url);
        if (cacheDir == null || !new File(cacheDir).isDirectory()) {
            cacheDir = resolveImageDir();
        }
        return new File(cacheDir, name).getAbsolutePath();
    }

    /**
     * The given name is used unchanged, with no hashing or extension.
     */
    public static String getImagePathByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        if (cacheDir == null || !new File(cacheDir).isDirectory()) {
            cacheDir = resolveImageDir();
        }
        return new File(cacheDir, name).getAbsolutePath();
    }

    /**
     * Adds ".jpg", so "cover" gives a "cover.jpg" file in the image directory; empty input returns
     * "".
     */
    public static String getJpgPath(String str) {
        if (!TextUtils.isEmpty(str)) {
            if (cacheDir == null || !new File(cacheDir).isDirectory()) {
                cacheDir = resolveImageDir();
            }
            return new File(cacheDir, str + ".jpg").getAbsolutePath();
        }
        return "";
    }
}
