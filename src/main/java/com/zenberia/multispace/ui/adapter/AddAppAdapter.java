/*
 * A RecyclerView adapter that shows a list of AddAppItemModel entries as either section title rows
 * or selectable app grid cells. Each model's own type value becomes the view type, and
 * onCreateViewHolder inflates the matching layout and holder for it. onBindViewHolder hands the
 * position and the current click listener to the holder's bind, which reads the model straight
 * from the adapter's list. The listener is only read at bind time, so setting it affects only
 * cells bound afterwards.
 */
package com.zenberia.multispace.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenberia.multispace.R;
import com.zenberia.multispace.data.model.AddAppItemModel;
import com.zenberia.multispace.ui.widget.CornerMarkView;

import java.util.List;

public class AddAppAdapter
        extends RecyclerView.Adapter<AddAppAdapter.BaseViewHolder> {
    /**
     * The caller's list is kept by reference, not copied, so the caller's changes show here once
     * the adapter is notified; a null list gives zero items.
     */
    private List<AddAppItemModel> items;
    private Context context;

    /**
     * Already bound cells keep the listener they were bound with until they are rebound.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(AddAppItemModel model, int i);
    }

    private OnItemClickListener onItemClickListener;

    public AddAppAdapter(List<AddAppItemModel> list, Context context) {
        this.items = list;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * onCreateViewHolder builds holders only for TYPE_TITLE and TYPE_ITEM, so each model's type
     * should be one of those two.
     */
    @Override
    public int getItemViewType(int i) {
        AddAppItemModel item = items.get(i);
        return item.type;
    }

    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
        }

        /**
         * Subclasses get only the adapter position and look up their own model in the adapter's
         * list.
         */
        abstract void bind(int position, OnItemClickListener listener);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
        if (baseViewHolder == null) {
            return;
        }
        baseViewHolder.bind(i, onItemClickListener);

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // TYPE_TITLE uses the title row layout and TYPE_ITEM uses the app grid cell layout, each
        // with its own holder class.
        if (viewType == AddAppItemModel.TYPE_TITLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_add_app_title, viewGroup, false);
            return new TitleViewHolder(view);
        } else if (viewType == AddAppItemModel.TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_grid_select_app, viewGroup, false);
            return new AppGridViewHolder(view);
        }
        return null;
    }


    //title type
    class TitleViewHolder extends BaseViewHolder {
        private TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.tv_title);
        }

        @Override
        void bind(int position, OnItemClickListener listener) {
            // Title rows use only the model's title; the listener is ignored, so titles do not
            // react to clicks.
            AddAppItemModel itemModel = items.get(position);
            titleView.setText(itemModel.title);

        }
    }

    //APP type
    public class AppGridViewHolder extends BaseViewHolder {
        public TextView appName;
        public ImageView icon;
        public CornerMarkView cornerMark;
        public ImageView checkedMark;
        public ImageView webIcon;
        public View rootView;

        public AppGridViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.appName = view.findViewById(R.id.tv_app_name);
            this.icon = view.findViewById(R.id.img_app_icon);
            this.checkedMark = view.findViewById(R.id.iv_checked_mark);
            this.cornerMark = view.findViewById(R.id.tv_corner_mark);
            this.webIcon = view.findViewById(R.id.iv_web);
        }

        @Override
        void bind(int position, OnItemClickListener listener) {
            AddAppItemModel model = items.get(position);
            // The same showNum drives the corner mark text and the name suffix, e.g. showNum 2
            // puts "2" in the mark and passes 2 to getAppNameWithUid.
            cornerMark.setMark(String.valueOf(model.showNum));
            appName.setText(model.getAppNameWithUid(model.showNum));

            // Both visibilities are set on every bind so a recycled cell does not keep the check
            // mark or web icon of its earlier item.
            checkedMark.setVisibility(model.checked ? View.VISIBLE : View.GONE);
            webIcon.setVisibility(!model.isWhatsWeb ? View.GONE : View.VISIBLE);
            icon.setImageDrawable(model.getLogoDrawable());
            // A new listener replaces any earlier one on the recycled view; it captures this
            // bind's model and position and reports those.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(model, position);
                    }
                }
            });

        }

        public ImageView getIcon() {
            return icon;
        }
    }
}
