// Stand-in for the virtual-app sandbox's bitmap helper (not served here).
package com.elrozo.virtual.helper.utils;

import android.graphics.Bitmap;

public class BitmapUtils {
    // the icon scaled to the given size
    public static Bitmap warrperIcon(Bitmap icon, int width, int height) {
        return Bitmap.createScaledBitmap(icon, width, height, true);
    }
}
