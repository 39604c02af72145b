/*
 * Vibrates the device once with one of two fixed patterns. Pattern entries alternate wait and
 * vibrate durations in milliseconds.
 */
package com.unity3d.tools.device;

import android.content.Context;
import android.os.Vibrator;

public class VibrationUtils {
    public static void vibratePattern(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 100 ms, vibrates 400 ms, pauses 100 ms, then vibrates 400 ms.
        vibrator.vibrate(new long[]{100, 400, 100, 400}, -1); // -1不重复，非-1为从pattern的指定下标开始重复
    }

    public static void vibrateShort (Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); // 获取震动服务
        // Waits 100 ms, then vibrates 400 ms once.
        vibrator.vibrate(new long[]{100, 400}, -1);
    }
}
