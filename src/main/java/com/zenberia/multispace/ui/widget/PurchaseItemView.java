/*
 * Shows one purchasable SKU as a focusable, clickable row. The constructor inflates the row layout
 * into this LinearLayout and caches its child views. setData then styles the row from a SkuItem:
 * recommended items get the highlighted background, a hot badge, the VIP title color and a hidden
 * price line, while others show the price description and no badge.
 */
package com.zenberia.multispace.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenberia.multispace.R;
import com.zenberia.multispace.pay.SkuItem;

public class PurchaseItemView extends LinearLayout {

    private Context context;
    private TextView titleView;
    private TextView priceDescView;
    private ImageView hotFlagView;
    private RelativeLayout rootLayout;
    public PurchaseItemView(Context context) {
        super(context);
        this.context = context;
        setFocusable(true);
        setClickable(true);
        // attachToRoot is true, so the layout's views become children of this view, and the
        // findViewById lookups below can find them.
        LayoutInflater.from(this.context).inflate(R.layout.item_ad_purchase,this,true);
        titleView = findViewById(R.id.tv_title);
        priceDescView = findViewById(R.id.tv_price_desc);
        hotFlagView = findViewById(R.id.iv_hot_flag);
        rootLayout = findViewById(R.id.layout_root);
    }

    /**
     * Each branch sets the background, title color and the visibility of both the badge and the
     * price line. So calling setData again with an item of the other kind leaves no styling from
     * the previous call. The price text is only written for non-recommended items, because the
     * recommended branch hides that view.
     */
    public void setData(SkuItem data) {
        titleView.setText(data.title);

        if (data.recommended) {
            rootLayout.setBackgroundResource(R.drawable.selector_recommend_sku_item_bg);
            hotFlagView.setVisibility(VISIBLE);
            hotFlagView.setImageResource(R.drawable.icon_vip_hot);
            priceDescView.setVisibility(GONE);
            titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.color_vip_text, null));
        } else {
            rootLayout.setBackgroundResource(R.drawable.selector_sku_item_bg);
            priceDescView.setText(data.priceDesc);
            priceDescView.setVisibility(VISIBLE);
            hotFlagView.setVisibility(GONE);
            titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));

        }
    }
}
