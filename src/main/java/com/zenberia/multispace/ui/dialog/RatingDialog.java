/*
 * Builds the rating prompt from dialog_rating and relabels the submit button whenever the stars
 * change. Three setters attach the caller's click listeners to the submit, close and cancel views.
 * The dialog sets no click handling of its own.
 */
package com.zenberia.multispace.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;

/**
 * Star rating prompt. Five stars label the button "submit"; fewer label it "feedback". The
 * listeners only get the click, so the caller closes the dialog.
 */
public class RatingDialog extends BaseDialog {

    /**
     * Kept as a field because the rating listener relabels it on every change.
     */
    private TextView submitButton;
    private View closeButton;
    private View cancelButton;

    public RatingDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_rating);
        submitButton = findViewById(R.id.tv_submit);
        closeButton = findViewById(R.id.tv_close);
        cancelButton = findViewById(R.id.tv_cancel);
        RatingBar ratingBar = findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Compared with getNumStars rather than a fixed number, so only a full rating
                // counts. With five stars, 4.5 gives "feedback" and 5 gives "submit". Until the
                // first change, the button keeps the text from the layout.
                submitButton.setText(rating >= bar.getNumStars() ? R.string.submit : R.string.rating_feedback);
            }
        });
    }

    public void setSubmitListener(View.OnClickListener listener) {
        submitButton.setOnClickListener(listener);
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
