/*
 * Base for the app's confirm-style dialogs. Each show widens the window to a fraction of the
 * display width, 80 percent by default, and subclasses set their content in their constructors and
 * inherit this sizing.
 */
package com.zenberia.multispace.ui.dialog;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

public class BaseDialog extends Dialog {

    public static final float DEFAULT_WIDTH_RATIO = 0.80f;


    public BaseDialog(@NonNull Context context) {
        super(context, R.style.ConfirmDialogStyle);
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Example: on a display 1080 pixels wide with ratio 0.80, the width becomes 864 pixels, and
     * the cast drops any fraction. The method returns silently when no window manager or window is
     * available.
     */
    protected void setWidthRatio(@FloatRange(from = 0.5, to = 0.9f) float ratio) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Service.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Display d = wm.getDefaultDisplay();
        Window dialogWindow = getWindow();
        if (dialogWindow == null) {
            return;
        }
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * ratio);
        dialogWindow.setAttributes(p);
    }

    @Override
    public void show() {
        // Sizing runs after super.show has put the window on screen, so the default ratio
        // overrides the width the layout asked for.
        super.show();
        setWidthRatio(DEFAULT_WIDTH_RATIO);
    }
}
