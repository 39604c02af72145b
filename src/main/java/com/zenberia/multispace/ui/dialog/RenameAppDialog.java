/*
 * Rename prompt with an EditText filled through setName, plus a confirm text and a close icon that
 * both hide the keyboard and then call a RenameCallback. It uses the InputConfirmDialogStyle
 * theme, cannot be dismissed by back or an outside touch, and focuses the field each time it
 * starts.
 */
package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

public class RenameAppDialog extends BaseDialog implements View.OnClickListener {

    private static final int MAX_NAME_LENGTH = 30;

    private ImageView closeView;
    private TextView confirmView;
    private EditText nameEdit;

    private RenameCallback listener;
    private Context context;

    public RenameAppDialog(@NonNull Context context) {
        super(context, R.style.InputConfirmDialogStyle);
        this.context = context;

        setContentView(R.layout.dialog_rename_app);
        confirmView = findViewById(R.id.tv_confirm);
        nameEdit = findViewById(R.id.edit_rename);
        closeView = findViewById(R.id.iv_close);

        confirmView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void hideKeyboard() {
        // Hides the keyboard by the field's window token; HIDE_NOT_ALWAYS leaves it up if it was
        // forced open.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View view) {
        // With no listener, a tap neither hides the keyboard nor reaches any callback.
        if (view == null || listener == null) {
            return;
        }
        hideKeyboard();

        if (view.getId() == R.id.iv_close) {
            listener.onClose();
            return;
        }
        if (view.getId() == R.id.tv_confirm) {
            // The raw text is passed untrimmed, so empty input reaches onConfirm as an empty
            // string.
            listener.onConfirm(nameEdit.getText().toString());
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requesting focus on each start puts the cursor in the field, ready for typing.
        nameEdit.requestFocus();
    }

    public void setName(String name) {
        nameEdit.setText(name);
        // name must be non-null, since its length is read. Example: a 12-character name gets the
        // cursor after its last character, while a 31-character name keeps the default selection.
        if (name.length() <= MAX_NAME_LENGTH) {
            nameEdit.setSelection(name.length());
        }
    }

    public void setListener(RenameCallback listener) {
        this.listener = listener;
    }

    public interface RenameCallback {
        void onConfirm(String name);
        void onClose();
    }
}
