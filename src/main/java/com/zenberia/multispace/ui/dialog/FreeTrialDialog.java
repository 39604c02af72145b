/*
 * Shows a free-trial layout with a close icon and a start button, and leaves both actions to the
 * caller through the two setters. BaseDialog supplies the theme and the width, and the views are
 * bound in the constructor, so the setters work at any time after construction.
 */
package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

public class FreeTrialDialog extends BaseDialog {

    ImageView closeView;
    Button startButton;

    public FreeTrialDialog(@NonNull Context context) {
        super(context);

        setContentView(R.layout.dialog_free_trial);
        closeView = findViewById(R.id.iv_close);
        startButton = findViewById(R.id.btn_start);
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    public void setStartClickListener(View.OnClickListener listener) {
        startButton.setOnClickListener(listener);
    }
}
