package com.zenberia.multispace.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.unity3d.tools.device.log.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap helpers: drawable conversion, down-scaling and saving to a file.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size (plain colours) are drawn on one pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Halves both sides, so the result takes a quarter of the memory.
     */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(bitmap.getWidth() / 2, 1),
                Math.max(bitmap.getHeight() / 2, 1), true);
    }

    /**
     * A software ARGB_8888 copy for compressing to a file; such a bitmap is returned as it is.
     */
    public static Bitmap prepareForSave(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static boolean saveBitmap(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format) {
        if (bitmap == null) return false;
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out);
        } catch (Exception e) {
            Logger.e(TAG, "saveBitmap failed", e);
            return false;
        }
    }
}
