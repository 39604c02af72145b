/*
 * Shows a full-width dialog at the bottom of the screen with a paged grid of email apps. The
 * constructor sets up the window, then builds the pager once and fills it from FeedbackManager's
 * list. A tap on a grid cell is resolved to its FeedbackItem and forwarded to the registered
 * ItemSelectListener.
 */
package com.zenberia.multispace.feedback;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.zenberia.multispace.R;
import com.zenberia.multispace.ui.custom.IndicatorStyle;
import com.zenberia.multispace.ui.custom.PageIndicaor;
import com.zenberia.multispace.util.injection.ViewById;
import com.zenberia.multispace.util.injection.ViewInjector;

public class FeedbackDialog extends Dialog {

    @ViewById(R.id.view_pager)
    ViewPager viewPager;
    @ViewById(R.id.indicator)
    PageIndicaor pageIndicator;

    private FeedbackPagerAdapter pagerAdapter;

    private ItemSelectListener itemListener;

    public FeedbackDialog(@NonNull Context context) {
        // Uses the app's dialog style, and initWindow is called directly in the constructor.
        super(context, R.style.dialog);

        initWindow();
    }

    private void initPager(){
        if (pagerAdapter == null){
            pagerAdapter = new FeedbackPagerAdapter(getContext());
            pagerAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The parent is the tapped page's own grid, so position indexes that page's
                    // slice, not the full list.
                    FeedbackItem item = (FeedbackItem) parent.getAdapter().getItem(position);
                    // Taps are ignored when no listener is registered.
                    if (itemListener != null){
                        itemListener.onItemSelected(item);
                    }
                }
            });
        }
        // The adapter is attached before the indicator binds to the ViewPager. The items are
        // loaded afterwards, and the indicator is refreshed so it picks up the page count.
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setIndicatorEnabled(true)
                .setIndicatorStyle(IndicatorStyle.class)
                .setViewPager(viewPager);
        pagerAdapter.setItems(FeedbackManager.getInstance().getEmailApps());
        pageIndicator.refresh();
    }

    public void setItemSelectListener(ItemSelectListener listener){
        // Only one listener is kept; a new call replaces the earlier one.
        if (itemListener != null){
            itemListener = null;
        }
        this.itemListener = listener;
    }

    private void initWindow(){
        // requestFeature must be called before setContentView; the platform rejects it afterwards.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);
        ViewInjector.inject(this);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(layoutParams);
        // A transparent window background lets the layout's own background define the dialog's
        // shape.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        initPager();
    }

    public interface ItemSelectListener{
        void onItemSelected(FeedbackItem item);
    }
}
