/*
 * Converts dp to pixels and reads the display size in pixels from resources.
 */
package com.unity3d.tools.device;

import android.content.Context;
import android.view.View;

/**
 * Screen size and dp conversion.
 */
public class ScreenUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to nearest for positive input: 3 dp at density 1.5 gives 4.5 + 0.5 =
        // 5.0, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(View view) {
        return view.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(View view) {
        return view.getResources().getDisplayMetrics().heightPixels;
    }
}
