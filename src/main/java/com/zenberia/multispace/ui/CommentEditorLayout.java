/*
 * Wraps an EditText found by the id editor after inflation, caps its length with an InputFilter,
 * and reports each non-empty edit to an optional Handler. After enableShortLimit, every edit asks
 * TextLengthHelper whether the text is short-limit text and resets the cap to 15 or 200
 * characters. The cap lives in a static field, so all instances share the last value set.
 */
package com.zenberia.multispace.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenberia.multispace.R;
import com.zenberia.multispace.util.TextLengthHelper;

/**
 * 评论输入框
 */

public class CommentEditorLayout extends LinearLayout {
    // 输入的评论，最少10个字符，最长200个字符
    private static final int MIN_LENGTH = 10;
    /**
     * Static, so a cap changed by one instance's watcher is also the cap that any later-inflated
     * instance installs.
     */
    private static int commentLimit = 200;

    private EditText editText;
    private Handler handler = null;

    public CommentEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getComment() {
        return editText.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // editText stays null until inflation finishes, so getComment needs this to have run
        // first.
        editText = findViewById(R.id.editor);

        editText.addTextChangedListener(textWatcher);
        // The field takes no more than commentLimit characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(commentLimit)});
    }

    /**
     * 定义一个回调handler
     *
     * @param hander
     */
    public void setHander(Handler hander) {
        this.handler = hander;
    }

    private boolean shortLimitEnabled = false;

    public void enableShortLimit() {
        this.shortLimitEnabled = true;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int len = s.toString().trim().length();

            // The check uses the untrimmed text, so whitespace-only input still sends the message.
            // Nothing is sent unless setHander was called first.
            if (handler != null && s.toString().length() > 0) {
                Message message = new Message();
                message.what = 12;
                handler.sendMessage(message);
            }

            if (shortLimitEnabled) {
                if (TextLengthHelper.isShortLimitText(s.toString())) {
                    // Example: with shortLimitEnabled set, text that TextLengthHelper flags lowers
                    // the cap from 200 to 15 characters, and text it does not flag puts the cap
                    // back to 200.
                    commentLimit = 15;
                } else {
                    commentLimit = 200;
                }
                // The new filter array replaces the one installed in onFinishInflate.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(commentLimit)});
            }
        }
    };
}
