/*
 * Converts byte and megabyte counts into numbers and short strings, using 1024-based units except
 * formatMbOrGbDecimal, which uses 1000. Long divisions truncate toward zero, while float divisions
 * keep the fraction. String.format uses the default locale, so the decimal separator follows the
 * device setting.
 */
package com.unity3d.tools.device;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class SizeFormatter {

    public static final float GIGABYTE_FLOAT = 1024.0f * 1024.0f * 1024.0f;
    /**
     * 1024 * 1024 * 1024 = 1073741824 still fits in an int, so the product does not overflow
     * before widening to long.
     */
    public static final long GIGABYTE = 1024 * 1024 * 1024;

    public static final float MEGABYTE_FLOAT = 1024.0f * 1024.0f;
    public static final long MEGABYTE = 1024 * 1024;

    public static final float KILOBYTE_FLOAT = 1024.0f;
    public static final long KILOBYTE = 1024;

    /**
     * Reads the input as megabytes: 512 gives "512M", 2048 gives
     * "2.00G". Zero gives "", and any negative value falls into the "M" branch.
     */
    public static String formatMbOrGb(long megabytes) {
        if (megabytes == 0) return "";
        if (megabytes / KILOBYTE < 1) {
            return megabytes + "M";

        }
        // Example: 1536 gives 1.5 and then "1.50G".
        return String.format("%.2f", megabytes / KILOBYTE_FLOAT) + "G";
    }

    public static long bytesToMegabytes(long byteSize) {
        return byteSize / MEGABYTE;
    }

    public static float bytesToMegabytesFloat(long byteSize) {
        return byteSize / MEGABYTE_FLOAT;
    }

    public static long bytesToGigabytes(long byteSize) {
        return byteSize / GIGABYTE;
    }

    public static float bytesToGigabytesFloat(long byteSize) {
        return byteSize / GIGABYTE_FLOAT;
    }

    public static float bytesToKilobytesFloat(long byteSize) {
        return byteSize / KILOBYTE_FLOAT;
    }

    public static long bytesToKilobytes(long byteSize) {
        return byteSize / KILOBYTE;
    }

    /**
     * One decimal place and no unit. With removeUnit a trailing ".0" is dropped, so 2048 gives
     * "2.0" and then "2", while 1536 stays "1.5".
     */
    public static String formatKilobytes(long byteSize, boolean removeUnit) {
        String valueStr = String.format("%.1f", bytesToKilobytesFloat(byteSize));
        if (removeUnit && valueStr.endsWith(".0")) {
            valueStr = valueStr.replace(".0", "");
        }
        return valueStr;
    }

    public static String formatGigabytes(long byteSize, boolean removeUnit) {
        String valueStr = String.format("%.1f", bytesToGigabytesFloat(byteSize));
        if (removeUnit && valueStr.endsWith(".0")) {
            valueStr = valueStr.replace(".0", "");
        }
        return valueStr;
    }

    public static String formatMegabytes(long byteSize, boolean removeUnit) {
        String valueStr = String.format("%.1f", bytesToMegabytesFloat(byteSize));
        if (removeUnit && valueStr.endsWith(".0")) {
            valueStr = valueStr.replace(".0", "");
        }
        return valueStr;
    }


    /**
     * Picks the largest unit the value reaches, and negative values give "". For example 1536
     * gives "1.5KB", and 1048576 gives "1.0MB", or "1MB" when shouldRemove0 is set.
     */
    public static String formatSize(long bytes, boolean shouldRemove0) {
        String result = "";
        if (bytes < 0) {
            result = "";
        } else if (bytes < KILOBYTE) {
            result = bytes + "B";
        } else if (bytes < MEGABYTE) {
            result = String.format("%.1fKB", bytesToKilobytesFloat(bytes));
        } else if (bytes < GIGABYTE) {
            result = String.format("%.1fMB", bytesToMegabytesFloat(bytes));
        } else {
            result = String.format("%.1fGB", bytesToGigabytesFloat(bytes));
        }
        // Uses contains, so a ".0" anywhere is removed, e.g. "10.0KB" becomes "10KB". The
        // plain-byte form such as "512B" has none.
        if (shouldRemove0 && result.contains(".0")) {
            result = result.replace(".0", "");
        }
        return result;
    }

    /**
     * Decimal units: 999 gives "999MB", 1500 gives "1.50GB", and zero gives "".
     */
    public static String formatMbOrGbDecimal(long megabytes) {
        if (megabytes == 0) return "";
        if (megabytes / 1000L < 1) {
            return megabytes + "MB";
        }
        return String.format("%.2f", megabytes / 1000.0f) + "GB";
    }
}
