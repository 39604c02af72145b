/*
 * Draws page dots for a ViewPager by handing the canvas, page count and current page to an
 * IndicatorStyle. setViewPager adds a page-change listener that invalidates this view. onDraw
 * reads the adapter's count and current item on every pass, so the dots follow the pager. Nothing
 * draws until setIndicatorEnabled(true) has been called.
 */
package com.zenberia.multispace.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.unity3d.tools.device.log.Logger;

/**
 * Page dots under a ViewPager, drawn by an IndicatorStyle. Nothing is drawn for a single page.
 */
public class PageIndicaor extends View {
    private static final String TAG = "PageIndicaor";

    private ViewPager viewPager;
    private IndicatorStyle style = new IndicatorStyle();
    /**
     * False by default, so onDraw draws nothing until it is enabled.
     */
    private boolean indicatorEnabled;

    public PageIndicaor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicaor setIndicatorEnabled(boolean enabled) {
        this.indicatorEnabled = enabled;
        return this;
    }

    public PageIndicaor setIndicatorStyle(Class<? extends IndicatorStyle> styleClass) {
        try {
            // newInstance needs an accessible no-argument constructor. If it throws, the error is
            // logged and the previous style is kept.
            style = styleClass.newInstance();
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return this;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refresh();
            }
        });
        // Refreshes at once so the dots show the pager's current page without waiting for a swipe.
        refresh();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Also covers a pager whose adapter has not been set yet.
        if (!indicatorEnabled || viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count > 1) {
            style.draw(canvas, count, viewPager.getCurrentItem(), getWidth(), getHeight());
        }
    }
}
