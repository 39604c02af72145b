/*
 * Adds 20dp of space below every RecyclerView item, converted to pixels with the parent's context.
 */
package com.zenberia.multispace.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.unity3d.tools.device.ScreenUtils;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The other sides keep the zero offsets set by the super call.
        outRect.bottom = ScreenUtils.dp2px(parent.getContext(), 20.0F);
        parent.getChildLayoutPosition(view);

    }
}
