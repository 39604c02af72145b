/*
 * Builds a fixed four-row vertical menu by asking a PopupMenuAdapter for each row view and adding
 * it directly, with no list view in between. Each row's click sends its index to the MenuListener
 * given to setListener. The listener is read at click time, so it can be set after construction,
 * and clicks are dropped while it is null.
 */
package com.zenberia.multispace.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.zenberia.multispace.R;
import com.zenberia.multispace.data.model.MenuItemModel;
import com.zenberia.multispace.ui.adapter.PopupMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's menu. A row's index is the action passed to the listener: 0 feedback,
 * 1 rate, 2 privacy policy, 3 terms.
 */
public class MainMenuView extends LinearLayout {

    private MenuListener listener;

    public MainMenuView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        List<MenuItemModel> items = new ArrayList<>();
        items.add(new MenuItemModel(R.drawable.ic_menu_feedback, R.string.menu_feedback, false));
        items.add(new MenuItemModel(R.drawable.ic_menu_rate, R.string.menu_rate, false));
        items.add(new MenuItemModel(R.drawable.ic_menu_privacy, R.string.privacy_policy, false));
        items.add(new MenuItemModel(R.drawable.ic_menu_terms, R.string.term_of_server, false));
        PopupMenuAdapter adapter = new PopupMenuAdapter(items);
        // getView gets no recycled view and this as parent, once per item, so each row is a
        // separate view added in adapter order.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each anonymous listener keeps its own index; for
            // example, the third row always reports 2.
            final int action = i;
            View row = adapter.getView(i, null, this);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onMenuItemSelected(action);
                }
            });
            addView(row);
        }
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public interface MenuListener {
        void onMenuItemSelected(int action);

        void onDismiss();
    }
}
