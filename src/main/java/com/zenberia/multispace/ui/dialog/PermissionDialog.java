package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

/**
 * Asks for all files access: the action button leads to the settings screen, the close button
 * gives up.
 */
public class PermissionDialog extends BaseDialog {

    private View closeView;
    private Button actionButton;

    public PermissionDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_all_files_access);
        closeView = findViewById(R.id.iv_close);
        actionButton = findViewById(R.id.btn_action);
    }

    /**
     * Whether back and outside taps close the dialog.
     */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
