/*
 * Full-screen policy screen with underlined privacy-policy and terms links and a start button,
 * each forwarded to a PolicyCallback. Views are bound in onCreate, which runs when the dialog is
 * first shown, so the view fields are null until then. setListener can be called at any time
 * before a tap. onKey consumes the back key, and initView turns off outside touches.
 */
package com.zenberia.multispace.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    TextView privacyPolicyView;
    TextView termServerView;
    Button startButton;
    RelativeLayout container;

    PolicyCallback listener;

    public PrivacyPolicyDialog(@NonNull Context context) {
        // It extends Dialog directly with the CustomDialog style, so BaseDialog's width sizing
        // does not apply.
        super(context, R.style.CustomDialog);
    }

    void initView() {
        container = findViewById(R.id.rl_container);
        privacyPolicyView = findViewById(R.id.tv_privacy_policy);
        termServerView = findViewById(R.id.tv_term_server);
        startButton  = findViewById(R.id.btn_start);

        // setFlags replaces every paint flag with underline alone, so anti-aliasing is switched
        // back on on the next line.
        privacyPolicyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyView.getPaint().setAntiAlias(true);

        termServerView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termServerView.getPaint().setAntiAlias(true);

        startButton.setOnClickListener(this);
        termServerView.setOnClickListener(this);
        privacyPolicyView.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so any other view is ignored, and without a listener
        // every tap does nothing.
        if (v == startButton) {
            if (listener != null) {
                listener.onAgree();
            }
        } else if (v == privacyPolicyView) {
            if (listener != null) {
                listener.onPrivacyPolicy();
            }
        } else if (v == termServerView) {
            if (listener != null) {
                listener.onTermServer();
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_privacy_policy);
        // initView runs afterwards and sets this back to false.
        setCanceledOnTouchOutside(true);
        // Matching the parent in both dimensions makes the window fill the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initView();
    }

    public void setListener(PolicyCallback listener) {
         this.listener = listener;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes both the down and up events of back, so that key cannot close
        // the dialog; other keys fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    public interface PolicyCallback {
        void onAgree();
        void onPrivacyPolicy();
        void onTermServer();
    }
}
