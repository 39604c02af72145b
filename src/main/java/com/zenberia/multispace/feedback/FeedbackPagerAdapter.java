/*
 * Pages email-app entries into GridViews. setItems copies the list, rebuilds every page eagerly
 * and notifies the ViewPager. Because getItemPosition always returns POSITION_NONE, the ViewPager
 * recreates its pages after each change. Each page's grid gets its own FeedbackGridAdapter slice.
 */
package com.zenberia.multispace.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenberia.multispace.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackPagerAdapter extends PagerAdapter {

    /**
     * With four items per page and four columns, each page fills a single row.
     */
    public static final int ITEMS_PER_PAGE = 4;
    public static final int COLUMN_COUNT = 4;

    private Context context;
    private ArrayList<FeedbackItem> items = new ArrayList<>();
    private List<GridView> pages = new ArrayList<>();
    /**
     * This listener must be set before setItems, because buildPages copies it into each grid when
     * the grid is created; FeedbackDialog sets it in that order.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    public FeedbackPagerAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<FeedbackItem> items) {
        this.items.clear();
        this.items.addAll(items);
        pages.clear();
        buildPages();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are built ahead of time and owned by the adapter, so this only attaches the cached
        // view.
        container.addView(pages.get(position));
        return pages.get(position);
    }

    private void buildPages() {
        // Ceiling division: 9 items gives 9 % 4 = 1, so 2 + 1 = 3 pages, while 8 gives exactly 2
        // and 0 gives none.
        int pageCount = (items.size() % ITEMS_PER_PAGE == 0)
                ? items.size() / ITEMS_PER_PAGE
                : items.size() / ITEMS_PER_PAGE + 1;

        for (int i = 0; i < pageCount; i++) {
            GridView page = (GridView) LayoutInflater.from(context)
                    .inflate(R.layout.feedback_grid_view, null);
            FeedbackGridAdapter adapter = new FeedbackGridAdapter(items, i);
            page.setNumColumns(COLUMN_COUNT);
            page.setOnItemClickListener(itemClickListener);
            page.setSelector(context.getResources().getDrawable(R.drawable.feedback_item_selector));
            page.setAdapter(adapter);
            pages.add(page);
        }
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;

    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
