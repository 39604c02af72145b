package com.zenberia.multispace.ui.custom;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws one dot per page, centred; the current page's dot is in the selected colour.
 */
public class IndicatorStyle {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int normalColor = 0xFFCCCCCC;
    protected int selectedColor = 0xFF19AFFE;

    public void draw(Canvas canvas, int count, int current, int width, int height) {
        float radius = height / 4f;
        float gap = radius * 3;
        float start = (width - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : normalColor);
            canvas.drawCircle(start + gap * i, height / 2f, radius, paint);
        }
    }
}
