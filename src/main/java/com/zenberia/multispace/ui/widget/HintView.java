/*
 * Overlays a page with either a loading spinner or an error message with a retry button. The
 * constructor inflates the layout into this view and keeps its three children, show switches which
 * of them are visible and what they say, and setErrorListener wires the retry button.
 */
package com.zenberia.multispace.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenberia.multispace.R;

/**
 * Covers a page while it loads (spinner) or after it failed (message and a retry button).
 */
public class HintView extends LinearLayout {

    /**
     * show only tests for LOADING, so any other value, null included, gets the error layout.
     */
    public enum State {
        LOADING,
        NETWORK_ERROR
    }

    private ProgressBar progressBar;
    private TextView messageView;
    private Button retryButton;

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Attaching to this puts the layout's children inside this LinearLayout, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_hint, this, true);
        progressBar = findViewById(R.id.hint_progress);
        messageView = findViewById(R.id.hint_message);
        retryButton = findViewById(R.id.hint_retry);
    }

    public void show(State state) {
        // Passes null text, so both the message and the button label end up empty.
        show(state, null, null);
    }

    /**
     * LOADING shows the spinner only; NETWORK_ERROR shows the message and the button text.
     */
    public void show(State state, String message, String action) {
        boolean loading = state == State.LOADING;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        messageView.setVisibility(loading ? View.GONE : View.VISIBLE);
        retryButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        // The text is set in both states, so a LOADING call also clears an earlier error message,
        // which is hidden at that point anyway.
        messageView.setText(message);
        retryButton.setText(action);
    }

    public void setErrorListener(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }
}
