/*
 * A FrameLayout adding no behaviour. Its single constructor serves inflation from layout XML.
 */
package com.zenberia.multispace.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root frame of the main screen.
 */
public class AnimFrameLayout extends FrameLayout {

    public AnimFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
