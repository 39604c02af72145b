/*
 * A BaseAdapter that fills popup menu rows from MenuItemModel entries, showing each entry's icon,
 * its title from a string resource, and a VIP badge. Rows are reused through a holder kept in the
 * view tag. The list is held by reference, and a null list gives zero rows.
 */
package com.zenberia.multispace.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberia.multispace.R;
import com.zenberia.multispace.data.model.MenuItemModel;
import com.unity3d.tools.device.AppContext;

import java.util.List;

public class PopupMenuAdapter extends BaseAdapter {
    List<MenuItemModel> items;

    public PopupMenuAdapter(List<MenuItemModel> items) {
        this.items = items;

    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MenuItemModel model = items.get(i);
        PopupViewHolder holder;
        if (view == null) {
            // Inflation and resource lookups use the context from AppContext.getContext(), not
            // the parent view's context.
            view = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.popup_menu_item, viewGroup, false);
            holder = new PopupViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (PopupViewHolder) view.getTag();
        }

        // Binding runs for new and recycled rows alike, so every field of a reused row is reset.
        holder.bind(model);

        return view;
    }

    private final class PopupViewHolder {

        ImageView icon;
        TextView title;
        ImageView vipBadge;
        View rootView;

        public void bind(MenuItemModel model) {
            // iconId and titleId are resource ids, resolved through AppContext's context.
            icon.setImageDrawable(AppContext.getContext().getResources().getDrawable(model.iconId));
            title.setText(AppContext.getContext().getResources().getString(model.titleId));
            // The badge is set on every bind so a recycled row does not keep another entry's
            // badge.
            vipBadge.setVisibility(model.isVip ? View.VISIBLE : View.GONE);
        }

        private PopupViewHolder(View view) {
            this.rootView = view;
            this.icon = view.findViewById(R.id.iv_icon);
            this.title = view.findViewById(R.id.tv_title);
            this.vipBadge = view.findViewById(R.id.iv_vip);
        }
    }
}
