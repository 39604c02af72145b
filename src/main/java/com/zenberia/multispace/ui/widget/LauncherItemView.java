package com.zenberia.multispace.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberia.multispace.R;
import com.zenberia.multispace.data.model.AppItemModel;

/**
 * One tile of the main grid: the clone's icon and alias, or the add tile.
 */
public class LauncherItemView extends LinearLayout {

    private ImageView iconView;
    private TextView nameView;

    public LauncherItemView(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        LayoutInflater.from(activity).inflate(R.layout.item_launcher_app, this, true);
        iconView = findViewById(R.id.img_app_icon);
        nameView = findViewById(R.id.tv_app_name);
    }

    public ImageView getIcon() {
        return iconView;
    }

    public void setData(AppItemModel model) {
        // The add tile is told apart by its tag, which the grid's click listener reads.
        setTag(R.id.plus_sign_tag, model.isAddSymbol ? Boolean.TRUE : null);
        if (model.isAddSymbol) {
            iconView.setImageResource(R.drawable.ic_add_app);
            nameView.setText("");
            return;
        }
        iconView.setImageDrawable(model.getLogoDrawable());
        nameView.setText(model.getAlias());
    }
}
