/*
 * Blurs a bitmap with RenderScript's intrinsic Gaussian blur into a new bitmap of the same config.
 * It returns null below API 17 or when any step throws, after logging the error. The RenderScript
 * context is created per call and destroyed before returning.
 */
package com.zenberia.multispace.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.unity3d.tools.device.log.Logger;

public class BitmapBlurUtils {

    /**
     * Factor applied to the input size before blurring. At 1.0 the size is kept; 0.5 would turn
     * 400x300 into 200x150.
     */
    private static final float scale = 1.0f;

    /**
     * radius is passed to ScriptIntrinsicBlur.setRadius, which accepts values above 0 and up to
     * 25. Other values throw, and the catch turns that into a null result.
     */
    public static Bitmap blur(Context context,Bitmap image, float radius) {
        if (Build.VERSION.SDK_INT < 17) {
            return null;
        }
        RenderScript rs = null;
       try {
           int width = Math.round(image.getWidth() * scale);
           int height = Math.round(image.getHeight() * scale);
           Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
           // The output copies the input's size and config, so both allocations have matching
           // layouts.
           Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), inputBitmap.getConfig());
           rs = RenderScript.create(context);
           ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
           Allocation in = Allocation.createFromBitmap(rs, inputBitmap);
           Allocation out = Allocation.createFromBitmap(rs, outputBitmap);
           intrinsicBlur.setRadius(radius);
           intrinsicBlur.setInput(in);
           intrinsicBlur.forEach(out);
           // forEach writes only into the allocation; copyTo moves the pixels into the Java bitmap
           // that is returned.
           out.copyTo(outputBitmap);
           return outputBitmap;
       }catch (Throwable throwable) {
            Logger.printError(throwable);
       } finally {
           // Destroying the context also frees the script and allocations made on it.
           if (rs != null) {
               rs.destroy();
           }
       }
        return null;
    }

}
