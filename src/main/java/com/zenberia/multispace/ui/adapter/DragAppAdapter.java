/*
 * A BaseAdapter behind a DragGridView that shows AppItemModel entries as LauncherItemView cells. A
 * long press on any item except the add symbol starts the grid's drag. While dragging, the grid
 * calls moveItem to reorder the list and setHiddenPosition to blank the cell being dragged, and
 * removeItem deletes an entry. getView reuses cells through a holder stored in the view tag.
 */
package com.zenberia.multispace.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.ui.widget.DragGridView;
import com.zenberia.multispace.ui.widget.LauncherItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DragAppAdapter extends BaseAdapter implements DragGridView.DragAdapter, AdapterView.OnItemLongClickListener {

    private Activity activity;
    /**
     * The adapter owns this list: the constructor and setItems copy entries into it, while
     * getItems returns the live list itself.
     */
    private ArrayList<AppItemModel> items = new ArrayList<AppItemModel>();

    public DragAppAdapter(Activity activity) {
        this.activity = activity;
    }

    public DragAppAdapter(Activity activity, List<AppItemModel> items) {
        this.activity = activity;
        this.items.addAll(items);
    }

    public List<AppItemModel> getItems() {
        return items;
    }

    @Override
    public void moveItem(int startPosition, int endPosition) {
        // An end index outside the list leaves the order unchanged.
        if (endPosition >= items.size() || endPosition < 0) {
            return;
        }
        AppItemModel item = items.get(startPosition);
        if (startPosition < endPosition) {
            for (int i = startPosition; i < endPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else if (startPosition > endPosition) {
            for (int i = startPosition; i > endPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        items.set(endPosition, item);


    }

    @Override
    public void removeItem(int position) {
        if (items != null && position < items.size()) {
            items.remove(position);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // Each new cell is a LauncherItemView with its holder in the tag; recycled cells get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = new LauncherItemView(activity);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        holder.bind(position);
        // Visibility is set on every call because a recycled cell may still be INVISIBLE from an
        // earlier hidden position.
        if (position == hiddenPosition) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private final class ItemViewHolder {

        LauncherItemView launcherItemView;

        public ItemViewHolder(View view) {
            if (view instanceof LauncherItemView) {
                launcherItemView = (LauncherItemView) view;
            } else {
                throw new IllegalStateException("view must be LauncherItemView");
            }
        }

        public void bind(int position) {
            AppItemModel model = items.get(position);
            launcherItemView.setData(model);
        }
    }

    /**
     * -1 means no cell is hidden, since it matches no position.
     */
    public int hiddenPosition = -1;

    @Override
    public void setHiddenPosition(int hiddenPosition) {
        this.hiddenPosition = hiddenPosition;
        this.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> o, View view, int i, long l) {
        // Out of range positions are not consumed.
        if (i < 0 || i >= items.size()) {
            return false;
        }
        AppItemModel itemModel = items.get(i);
        // The add symbol entry cannot be dragged, so the long press is not consumed; any other
        // item is consumed and starts a drag when the parent is a DragGridView.
        if (itemModel.isAddSymbol) {
            return false;
        } else {
            if (o instanceof DragGridView) {
                DragGridView gridView = (DragGridView) o;
                gridView.startDrag();
            }
            return true;
        }
    }

    public void setItems(List<AppItemModel> items) {
        // Clears first so the new list replaces the old one instead of being appended.
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }
}
