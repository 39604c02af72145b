/*
 * Prompts to install a plugin, with a close icon, a description built from a format string, and an
 * install button whose actions the caller supplies. appName is only stored and returned for the
 * caller, and the dialog itself never reads it.
 */
package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

public class Install32BitPluginDialog extends BaseDialog {

    private ImageView closeView;
    private TextView descView;
    private Button installButton;

    private Context context;
    private String appName;

    public Install32BitPluginDialog(@NonNull Context context) {
        super(context);

        initView(context);
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    private void initView(Context context) {
        this.context = context;

        setContentView(R.layout.dialog_install_32_bit_plugin);

        closeView = findViewById(R.id.iv_close);
        descView = findViewById(R.id.tv_desc);
        installButton = findViewById(R.id.btn_install);

        // The back key closes the dialog, but touches outside do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }

    /**
     * Example: a null or empty description becomes "app", which is then put into the
     * install_64_bit_plugin_desc format string, so that string must take one string argument.
     */
    public void setDescription(String description) {
        if (TextUtils.isEmpty(description)) {
            description = "app";
        }
        String frmt = context.getString(R.string.install_64_bit_plugin_desc);
        String desc = String.format(frmt, description);
        descView.setText(desc);
    }

    public void setInstallClickListener(View.OnClickListener listener) {
        installButton.setOnClickListener(listener);
    }
}
