/*
 * A transparent, wrap-content popup with a description text and one action view, placed next to a
 * tapped app-grid item. The constructor inflates the content first and then records the screen
 * size, which computePosition combines with the content's measured size to choose offsets and an
 * animation style. Clicks on the action view go to the registered OnActionListener; clearListener
 * detaches it, after which clicks are ignored.
 */
package com.zenberia.multispace.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenberia.multispace.R;
import com.zenberia.multispace.ui.adapter.AddAppAdapter;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.ScreenUtils;

public class WhatsWebPopup extends PopupWindow implements View.OnClickListener {
    private int screenWidth;
    private int screenHeight;
    /**
     * Null until setListener is called; onClick returns early while it is null.
     */
    private OnActionListener listener;
    private TextView descView;

    /**
     * The context is used to inflate the content, whose view then gives the screen size.
     */
    public WhatsWebPopup(Context context) {
        super(context);
        setHeight(LayoutParams.WRAP_CONTENT);
        setWidth(LayoutParams.WRAP_CONTENT);
        initView(context);
        // A fully transparent color, so only the inflated layout is visible.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(false);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        // These are read after initView, so getContentView() already returns the inflated layout.
        this.screenWidth = ScreenUtils.getScreenWidth(getContentView());
        this.screenHeight = ScreenUtils.getScreenHeight(getContentView());
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View popView = inflater.inflate(R.layout.layout_pop_whatsweb, null, false);
        setContentView(popView);
        popView.findViewById(R.id.action).setOnClickListener(this);
        descView = popView.findViewById(R.id.tv_whatsweb_desc2);
        descView.setText(buildDescText());
    }

    /**
     * Joins the two string resources with a space and styles only the first part bold and in
     * color_2c2c2c. Because descText starts with desc, indexOf returns 0, so the spans cover 0 to
     * desc.length(). For example, "Tap here" plus "to open" gives "Tap here to open" with
     * characters 0 to 8 styled.
     */
    private SpannableString buildDescText() {
        String desc = AppContext.getContext().getString(R.string.whats_web_dialog_desc);
        String desc2 = AppContext.getContext().getString(R.string.whats_web_dialog_desc2);
        int textColor = ResourcesCompat.getColor(AppContext.getContext().getResources(), R.color.color_2c2c2c, null);
        String descText = desc + " " + desc2;
        SpannableString spannableString = new SpannableString(descText);
        // 匹配关键字的位置
        int keyStartIdx = descText.indexOf(desc);
        int keyEndIdx = keyStartIdx + desc.length();
        // 设置关键字字体为粗体
        StyleSpan styleSpan_go = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan_go, keyStartIdx, keyEndIdx, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置关键字字体颜色
        ForegroundColorSpan colorSpan_go = new ForegroundColorSpan(textColor);
        spannableString.setSpan(colorSpan_go, keyStartIdx, keyEndIdx, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onClick(View view) {
        if (listener == null) return;
        int id = view.getId();
        if (id == R.id.action) {
            listener.onAction();
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Holds the result of computePosition: offsets relative to the item view, and a style resource
     * id for the enter and exit animation (0 if no case set one).
     */
    public static class PopupPosition {
        public int xOffset, yOffset, animStyle;
    }

    /**
     * Picks a side from the tap's x position in screen thirds. The left third keeps offsets from
     * the item's left edge and indents by the inset of a horizontally centred icon. The middle and
     * right thirds both use RIGHT, aligning the popup's right side with the icon's right side.
     * Example: item 300 wide, icon 100, popup 400 gives 100 on the left, or 300 - 400 - 100 = -200
     * otherwise.
     */
    public PopupPosition computePosition(int downX, int downY, AddAppAdapter.AppGridViewHolder holder) {
        PopupPosition position = new PopupPosition();
        int horizontalGravity;
        int verticalGravity;
        View itemView = holder.itemView;
        int itemWidth = itemView.getWidth();
        int itemHeight = itemView.getHeight();
        if (downX <= screenWidth / 3) {
            horizontalGravity = Gravity.LEFT;
            // xOffset的起始点在当前View的左边缘
            position.xOffset = (itemView.getWidth() - holder.getIcon().getWidth()) / 2;
        } else if (downX >= screenWidth * 2 / 3) {
            horizontalGravity = Gravity.RIGHT;
            // xOffset的起始点在当前View的右边缘
            int desiredWidth = getContentView().getMeasuredWidth();
            position.xOffset = itemView.getWidth() - desiredWidth - (itemView.getWidth() - holder.getIcon().getWidth()) / 2;
        } else {
            horizontalGravity = Gravity.RIGHT;
            // 中间区域同样以当前View的右边缘为起始点
            int desiredWidth = getContentView().getMeasuredWidth();
            position.xOffset = itemView.getWidth() - desiredWidth - (itemView.getWidth() - holder.getIcon().getWidth()) / 2;
        }
        // Measured sizes stay 0 until the content view has gone through a measure pass, so the
        // height used below depends on that having happened before this call.
        int desiredHeight = getContentView().getMeasuredHeight();
        // 如果 downY 离屏幕底部不足两倍弹窗高度，需要把弹窗展示到当前View的上面
        if (downY >= screenHeight - desiredHeight * 2) {
            verticalGravity = Gravity.TOP;
            // yOffset的起始点在当前View的上边缘
            position.yOffset = -(desiredHeight + itemHeight) - 10;
        } else {
            verticalGravity = Gravity.BOTTOM;
            // yOffset的起始点在当前View的下边缘
            int paddingEnd = itemView.getHeight() - holder.getIcon().getHeight();
            position.yOffset = -paddingEnd + 20;
        }
        int animStyle = 0;
        // Chooses the style resource that matches the side and whether the popup sits above or
        // below the item.
        switch (horizontalGravity) {
            case Gravity.LEFT:
                animStyle = (verticalGravity == Gravity.TOP)
                        ? R.style.PopupWindowLeftTopAnimation
                        : R.style.PopupWindowLeftBottomAnimation;
                break;
            case Gravity.CENTER:
                animStyle = (verticalGravity == Gravity.TOP)
                        ? R.style.PopupWindowCenterTopAnimation
                        : R.style.PopupWindowCenterBottomAnimation;
                break;
            case Gravity.RIGHT:
                animStyle = (verticalGravity == Gravity.TOP)
                        ? R.style.PopupWindowRightTopAnimation
                        : R.style.PopupWindowRightBottomAnimation;
                break;
        }
        position.animStyle = animStyle;
        return position;
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public interface OnActionListener {
        void onAction();
    }
}
