/*
 * Base dialog that, once created, stretches its window to full width at the chosen gravity, blocks
 * dismissal by back press or outside touch, and then lets the subclass build its content.
 */
package co.melvono.whats.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import co.melvono.whats.R;

public abstract class BaseDialog extends Dialog {

    private final int gravity;
    private final int theme;

    protected abstract void setupContent();

    public BaseDialog(Context context) {
        this(context, Gravity.CENTER, R.style.dialogStyle);
    }

    public BaseDialog(Context context, int gravity, int theme) {
        super(context, theme);
        this.gravity = gravity;
        this.theme = theme;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the input method can come up for text fields inside the
        // dialog.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        this.getWindow().setGravity(gravity);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);
        // With both off, the dialog closes only when code calls dismiss.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        setupContent();
    }
}
