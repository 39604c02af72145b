/*
 * Tip dialog offering confirm, cancel and a do-not-remind icon, each forwarded to a TipsCallback,
 * plus an icon the caller sets. The static shouldShow decides whether the tip is due from a
 * do-not-remind flag, the item's package name, a feature flag and the last-shown time. The dialog
 * writes none of those values itself.
 */
package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.data.model.AppItemModel;
import com.unity3d.tools.utils.pref.SharedPrefs;

import java.util.concurrent.TimeUnit;

public class WhatsWebTipsDialog extends BaseDialog implements View.OnClickListener {

    private TextView confirmButton;
    private TextView cancelButton;
    private ImageView notRemindView;
    private ImageView iconView;

    private Context context;
    private TipsCallback listener;

    public WhatsWebTipsDialog(@NonNull Context context) {
        super(context);

        setContentView(R.layout.dialog_whtats_web_tips);
        confirmButton = findViewById(R.id.tv_confirm);
        cancelButton = findViewById(R.id.tv_cancel);
        notRemindView = findViewById(R.id.iv_not_remind);
        iconView = findViewById(R.id.iv_icon);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        notRemindView.setOnClickListener(this);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Takes a View visibility constant, so callers can hide the do-not-remind icon.
     */
    public void setNotRemindVisibility(int visibility) {
        notRemindView.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        // Without a listener every tap is ignored, and since the dialog is not cancelable it stays
        // up.
        if (view == null || listener == null) {
            return;
        }
        if (view.getId() == R.id.tv_confirm) {
            listener.onConfirm();
        } else if (view.getId() == R.id.tv_cancel) {
            listener.onCancel();
        } else if (view.getId() == R.id.iv_not_remind) {
            listener.onNotRemind();
        }
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setListener(TipsCallback listener) {
        this.listener = listener;
    }

    public interface TipsCallback {
        void onConfirm();

        void onNotRemind();

        void onCancel();
    }

    /**
     * Returns false as soon as one check fails: the user opted out, the item is another package,
     * or the feature flag is off.
     */
    public static boolean shouldShow(AppItemModel item) {
        if (SharedPrefs.getBoolean("key_whats_web_dialog_not_remind", false)) {
            return false;
        }
        if (!TextUtils.equals(item.getPackageName(), "com.whatsapp")) {
            return false;
        }
        if (!FeatureFlags.isWhatsWebEnabled()) {
            return false;
        }

        // Example: with the default 24-hour interval and a last show at time T, this returns false
        // until T plus 86,400,000 ms. A stored 0, meaning it was never shown, passes at once, and
        // a stored interval replaces the 24.
        long lastTime = SharedPrefs.getLong("last_whats_web_dialog_show", 0L);
        int delta = SharedPrefs.getInt("web_guide_vapp_interval_hour", 24);
        // TimeUnit does the conversion in long, so hours times 3,600,000 cannot overflow an int.
        if (System.currentTimeMillis() - lastTime < TimeUnit.HOURS.toMillis(delta)) {
            return false;
        }

        return true;
    }
}
