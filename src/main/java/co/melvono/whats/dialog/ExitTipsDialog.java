/*
 * Builds a two-button confirmation dialog whose views are bound in the constructor. Cancel
 * dismisses it and logs an analytics event, while confirm does nothing until a caller supplies a
 * listener.
 */
package co.melvono.whats.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.melvono.whats.R;
import co.melvono.whats.base.BaseDialog;

import com.unity3d.tools.device.analytics.FirebaseStatistics;

public class ExitTipsDialog extends BaseDialog {
    TextView cancelButton;
    TextView confirmButton;
    public ExitTipsDialog(@NonNull Context context)
    {
        super(context);
        setContentView(R.layout.dialog_exit_tips);
        cancelButton = findViewById(R.id.tvCancel);
        confirmButton = findViewById(R.id.tvConfirm);

        cancelButton.setOnClickListener(view -> {
            dismiss();
            FirebaseStatistics.getInstance().sendEventWithValue("web_back_dialog_click", "action", "cancel");
        });
    }

    /**
     * Replaces any earlier confirm listener. Nothing here dismisses the dialog, so the listener
     * must call dismiss itself if the dialog should close.
     */
    public void setConfirmListener(View.OnClickListener onClickListener){
        confirmButton.setOnClickListener(onClickListener);
    }

    /**
     * Does nothing, because the layout and buttons are already set up in the constructor.
     */
    @Override
    protected void setupContent() {

    }
}
