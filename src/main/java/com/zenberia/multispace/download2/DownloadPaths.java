/*
 * Builds absolute paths for downloaded files inside one cache directory. The directory is chosen
 * lazily and chosen again whenever the cached path no longer exists.
 */
package com.zenberia.multispace.download2;

import android.text.TextUtils;

import com.zenberia.multispace.application.MultiSpaceApplication;
import com.zenberia.multispace.util.StorageUtils;
import com.zenberia.multispace.util.StoragePaths;
import com.unity3d.tools.device.FileUtil;

import java.io.File;

public class DownloadPaths {
    /**
     * Shared by both getters.
     */
    private static String cacheDir;

    /**
     * Prefers the shared download path when the storage root reports free space, else the
     * app-private "downloaded" folder.
     */
    private static String resolveCacheDir() {
        String dir = StorageUtils.getAvailableSize(StoragePaths.rootPath) > 0
                ? StoragePaths.downloadPath
                : new File(MultiSpaceApplication.getInstance().getFilesDir(), "downloaded").getAbsolutePath();
        File file = new File(dir);
        // A plain file at this path is deleted first so mkdirs can create the directory.
        if (file.isFile()) {
            FileUtil.deleteFile(file);
        }
        FileUtil.mkdirs(dir);
        return dir;
    }

    public static String getApkPath(String str) {
        if (!TextUtils.isEmpty(str)) {
            if (cacheDir == null || !new File(cacheDir).exists()) {
                cacheDir = resolveCacheDir();
            }
            return new File(cacheDir, str + ".apk").getAbsolutePath();
        }
        return "";
    }

    public static String getFilePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = url.substring(url.lastIndexOf("/") + 1).trim();
        int last = name.lastIndexOf("=");
        if (last >= 0) {
            name = name.substring(last + 1);
        }
        if (cacheDir == null || !new File(cacheDir).exists()) {
            cacheDir = resolveCacheDir();
        }
        return new File(cacheDir, name).getAbsolutePath();
    }
}
