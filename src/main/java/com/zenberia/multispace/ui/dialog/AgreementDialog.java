/*
 * Shows a fixed guide text in a scrollable TextView with a single acknowledge button, whose action
 * the caller supplies through setKnowClickListener. Touches outside do not close it, while
 * cancelable is left at the Dialog default, so the back key still can.
 */
package com.zenberia.multispace.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenberia.multispace.R;

public class AgreementDialog extends Dialog {
    private ImageView titleBgView;
    private TextView titleView;
    private TextView descView;
    private View knowButton;

    public AgreementDialog(Context context) {
        super(context, R.style.ConfirmDialogStyle);

        initView(context);
    }

    void initView(Context context) {
        setContentView(R.layout.dialog_agreement);

        titleBgView = findViewById(R.id.iv_title_bg);
        titleView = findViewById(R.id.tv_title);
        descView = findViewById(R.id.tv_desc);
        knowButton = findViewById(R.id.btn_i_know);

        descView.setText(R.string.first_guide_text);
        // ScrollingMovementMethod lets the description scroll within its own bounds when the text
        // is longer than the view.
        descView.setMovementMethod(ScrollingMovementMethod.getInstance());

        setCanceledOnTouchOutside(false);
    }

    public void setKnowClickListener(View.OnClickListener listener) {
        knowButton.setOnClickListener(listener);
    }
}
