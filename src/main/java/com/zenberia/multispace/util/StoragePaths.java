package com.zenberia.multispace.util;

import android.os.Environment;
import android.text.TextUtils;

import com.unity3d.tools.device.FileUtil;

import java.io.File;
import java.util.List;

/**
 * A container that holds the external storage paths.
 */
public class StoragePaths {
  private static final String SAVE_PIC_DIR_NAME = "SavePic";

  // the multispace directory under the root path.
  public static String multispacePath;
  // the root path of this storage path.
  public static String rootPath;
  public static final String downloadPath;

  static {
    String selectedPath;
    // Without the default external storage, take the first storage path with a positive size.
    if (!StorageUtils.isExternalStorageAvailable()) {
      String findPath = null;
      List<String> list = StorageUtils.getStoragePaths();
      for (String path : list) {
        if (!TextUtils.isEmpty(path) && StorageUtils.getStorageSize(path) > 0L) {
          findPath = path;
          break;
        }
      }
      selectedPath = findPath;
    } else {
      selectedPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // If no storage path qualified, the default external directory is used even when unavailable.
    if (TextUtils.isEmpty(selectedPath)) {
      selectedPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // init the multispace path
    rootPath = selectedPath;
    // Ends with a separator, e.g. "/storage/emulated/0/multispace/".
    multispacePath = rootPath + File.separator + "multispace" + "/";
    // Create the multispace directory.
    FileUtil.ensureDirectory(new File(multispacePath));
    // Only the path is built here. This directory is not created.
    downloadPath = multispacePath + "downloaded" + "/";
  }

}
