/*
 * Provides the cells for one page of the email-app grid. The constructor copies only that page's
 * slice of the shared list, and getView binds each entry's label and icon onto a recycled cell.
 */
package com.zenberia.multispace.feedback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberia.multispace.R;
import com.unity3d.tools.device.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedbackGridAdapter extends BaseAdapter {
    private List<FeedbackItem> pageItems = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Takes the indexes from page*ITEMS_PER_PAGE up to, but not including, the next page's start,
     * stopping at the end of the list. For example, 6 items on page 1 gives start 4 and end 8, so
     * only items 4 and 5 are copied. A page past the end produces an empty adapter.
     */
    public FeedbackGridAdapter(List<FeedbackItem> items, int page) {
        final int start = page * FeedbackPagerAdapter.ITEMS_PER_PAGE;
        int end = start + FeedbackPagerAdapter.ITEMS_PER_PAGE;

        for (int i = start; i < items.size() && i < end; i++) {
            pageItems.add(items.get(i));
        }
    }

    @Override
    public int getCount() {
        return pageItems.size();
    }

    @Override
    public Object getItem(int position) {
        return pageItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedbackItem item = pageItems.get(position);
        ItemViewHolder holder;

        // A new cell is inflated only when there is no view to recycle. The holder is stored in
        // the tag, so recycled cells skip the findViewById lookups.
        if (convertView == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            convertView = inflater.inflate(R.layout.item_mail_feedback, null);
            holder = new ItemViewHolder();
            holder.nameView = convertView.findViewById(R.id.app_name);
            holder.iconView = convertView.findViewById(R.id.app_icon);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        holder.nameView.setText(item.label);
        holder.iconView.setImageDrawable(item.icon);

        // Padding is reset in the else branch, so a recycled cell does not keep padding from a
        // previous item.
        if(SystemUtil.isMiui() && item.needsPadding) {
            holder.iconView.setPadding(12,12,12,12);
        } else {
            holder.iconView.setPadding(0,0,0,0);
        }

        return convertView;
    }

    class ItemViewHolder {
        TextView nameView;
        ImageView iconView;
    }
}
