/*
 * Confirmation dialog for deleting an app that forwards its confirm and cancel taps to a
 * DeleteCallback. Neither back nor an outside touch dismisses it, and nothing here calls dismiss,
 * so closing it is left to the callback.
 */
package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

public class DeleteAppDialog extends BaseDialog implements View.OnClickListener {


    private TextView confirmView;
    private TextView cancelView;

    private DeleteCallback listener;
    private Context context;

    public DeleteAppDialog(@NonNull Context context) {
        super(context);

        setContentView(R.layout.dialog_delete_app_warm);
        confirmView = findViewById(R.id.tv_confirm);
        cancelView = findViewById(R.id.tv_cancel);

        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setListener(DeleteCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, taps do nothing and the dialog stays open.
        if (view == null || listener == null) {
            return;
        }

        if (view.getId() == R.id.tv_confirm) {
            listener.onConfirm();
            return;
        }
        if (view.getId() == R.id.tv_cancel) {
            listener.onCancel();
            return;
        }
    }

    public interface DeleteCallback {
        void onConfirm();
        void onCancel();
    }
}
