package com.zenberia.multispace.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.zenberia.multispace.R;
import com.unity3d.tools.device.ScreenUtils;

/**
 * Options of one grid tile: delete, rename and home-screen shortcut. Placed like WhatsWebPopup.
 */
public class FlagPopupWindow extends PopupWindow implements View.OnClickListener {
    private final int screenWidth;
    private final int screenHeight;
    private FlagPopupListener listener;
    // grid position of the tile the popup acts on
    private int position = -1;

    public FlagPopupWindow(Activity activity) {
        super(activity);
        View popView = LayoutInflater.from(activity).inflate(R.layout.layout_pop_flag, null, false);
        setContentView(popView);
        popView.findViewById(R.id.tv_delete).setOnClickListener(this);
        popView.findViewById(R.id.tv_rename).setOnClickListener(this);
        popView.findViewById(R.id.tv_shortcut).setOnClickListener(this);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Focusable, so a tap outside or back closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        this.screenWidth = ScreenUtils.getScreenWidth(popView);
        this.screenHeight = ScreenUtils.getScreenHeight(popView);
    }

    /**
     * Measure spec for a popup size: WRAP_CONTENT measures unbounded, anything else exactly.
     */
    public static int measureSpec(int size) {
        if (size == LayoutParams.WRAP_CONTENT) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(size), View.MeasureSpec.EXACTLY);
    }

    @Override
    public void onClick(View view) {
        // Dismissing resets the state, so the listener and position are read first.
        FlagPopupListener l = listener;
        int pos = position;
        dismiss();
        if (l == null || pos < 0) return;
        int id = view.getId();
        if (id == R.id.tv_delete) {
            l.onDeleteRequested(pos);
        } else if (id == R.id.tv_rename) {
            l.onRenameRequested(pos);
        } else if (id == R.id.tv_shortcut) {
            l.onCreateShortcutRequested(pos);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setListener(FlagPopupListener listener) {
        this.listener = listener;
    }

    public void resetState() {
        listener = null;
        position = -1;
    }

    public static class AnchorOffset {
        public int xOffset, yOffset, animStyle;
    }

    /**
     * Needs the content view measured first. The touch point picks the side: the left third opens
     * to the right of the icon, the rest to its left; near the bottom it opens above the tile.
     */
    public AnchorOffset calculatePosition(int downX, int downY, LauncherItemView itemView) {
        AnchorOffset offset = new AnchorOffset();
        int iconWidth = itemView.getIcon().getWidth();
        int popWidth = getContentView().getMeasuredWidth();
        int popHeight = getContentView().getMeasuredHeight();
        int horizontalGravity;
        if (downX <= screenWidth / 3) {
            horizontalGravity = Gravity.LEFT;
            offset.xOffset = (itemView.getWidth() - iconWidth) / 2;
        } else {
            horizontalGravity = Gravity.RIGHT;
            offset.xOffset = itemView.getWidth() - popWidth - (itemView.getWidth() - iconWidth) / 2;
        }
        boolean top = downY >= screenHeight - popHeight * 2;
        if (top) {
            offset.yOffset = -(popHeight + itemView.getHeight()) - 10;
        } else {
            offset.yOffset = -(itemView.getHeight() - itemView.getIcon().getHeight()) + 20;
        }
        if (horizontalGravity == Gravity.LEFT) {
            offset.animStyle = top ? R.style.PopupWindowLeftTopAnimation : R.style.PopupWindowLeftBottomAnimation;
        } else {
            offset.animStyle = top ? R.style.PopupWindowRightTopAnimation : R.style.PopupWindowRightBottomAnimation;
        }
        return offset;
    }

    public interface FlagPopupListener {
        void onDeleteRequested(int position);

        void onRenameRequested(int position);

        void onCreateShortcutRequested(int position);
    }
}
