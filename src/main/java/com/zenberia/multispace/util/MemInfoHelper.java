/*
 * Reads the total RAM figure from /proc/meminfo and formats it for display.
 */
package com.zenberia.multispace.util;

import android.text.TextUtils;

import com.unity3d.tools.device.FileUtil;

public class MemInfoHelper {
  final static String MEMINFO_PATH = "/proc/meminfo";
  final static String memTotalKey = "MemTotal:";
  final static String memFreeKey = "MemFree:";

  public static String getTotalMemoryLabel() {
    int totalMemoryMb = getTotalMemoryMb();
    // Below 768 MB the exact size is shown, e.g. "512MB"; 768 to 1023 becomes "1GB"; larger sizes
    // use two decimals, e.g. 3072 gives "3.00GB".
    if (totalMemoryMb < 768) {
      return totalMemoryMb + "MB";
    } else if (totalMemoryMb < 1024) {
      return "1GB";
    } else {
      return String.format("%.2fGB", (totalMemoryMb / 1024f));
    }
  }

  public static int getTotalMemoryMb() {
    long memoryKb = 0L;
    try {
      String value = FileUtil.findLine(MEMINFO_PATH, memTotalKey);
      if (!TextUtils.isEmpty(value)) {
        // "MemTotal: 3981212 kB" yields 3981212, then 3887 MB after integer division; any read or
        // parse failure leaves 0.
        String kb = value.substring(value.indexOf(':') + 1, value.indexOf("kB")).trim();
        memoryKb = Long.parseLong(kb);
      }
    } catch (Throwable ignored) {

    }
    return (int) (memoryKb / 1024L);
  }
}
