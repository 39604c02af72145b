/*
 * Explains a permission request in a dialog that neither back nor an outside touch can dismiss, so
 * the only way out is whatever the listener passed to setOkClickListener does.
 */
package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

public class PermissionRequestDialog extends BaseDialog {

    private Button okButton;

    public PermissionRequestDialog(@NonNull Context context) {
        super(context);

        initView(context);
    }

    private void initView(Context context) {
        setContentView(R.layout.dialog_permission_request_info);
        okButton = findViewById(R.id.btn_ok);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setOkClickListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }
}
