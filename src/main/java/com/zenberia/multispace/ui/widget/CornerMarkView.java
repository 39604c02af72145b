package com.zenberia.multispace.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Small badge on an app cell that shows its clone number.
 */
public class CornerMarkView extends AppCompatTextView {

    public CornerMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMark(String mark) {
        setText(mark);
    }
}
