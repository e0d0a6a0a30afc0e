/*
 * Each constructor installs one TextWatcher, and only its afterTextChanged acts: it trims the text
 * and reports whether it is empty, so input made only of spaces counts as empty. Setting a
 * listener reports the current state at once, so a listener added after text was entered starts in
 * step with it.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Message input of the chat screens. Tells its listener after every change whether the input is
 * empty.
 */
public class ChatEditText extends EditText {

    public interface InputListener {
        void setInputEmpty(boolean empty);
    }

    private InputListener inputListener;

    public ChatEditText(Context context) {
        super(context);
        init();
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (inputListener != null) {
                    // Runs on every edit, programmatic setText included, so the listener may hear
                    // the same value several times in a row.
                    inputListener.setInputEmpty(s.toString().trim().length() == 0);
                }
            }
        });
    }

    public final void setInputListener(InputListener listener) {
        // Passing null stops the reports, since the watcher checks this field on each change.
        inputListener = listener;
        if (listener != null) {
            listener.setInputEmpty(getText().toString().trim().length() == 0);
        }
    }
}
