/*
 * Keeps a list of token objects and renders them as the leading text of the field: each token's
 * label followed by ", ", covered by a TokenSpan that records that length. addToken and
 * removeToken change the list and call rebuild, which rewrites the whole text and keeps the typed
 * search text after the tokens. After every edit a text watcher compares each span's length with
 * the recorded one, drops tokens whose text was cut, and reports them to the listener. The
 * updating flag keeps the watcher from reacting to rebuild's own setText.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belrito.android.groupchat.Participant;

import java.util.ArrayList;

/**
 * Search field that shows the chosen participants as tokens ahead of the search text. Deleting
 * into a token removes it and tells the listener.
 */
public class TokenTextView extends EditText {

    public interface OnTokenRemovedListener {
        void onTokenRemoved(Object token);
    }

    /** Marks the text of one token. */
    private static final class TokenSpan extends BackgroundColorSpan {
        final Object token;
        /**
         * Length of the label plus separator when the span was made; a deletion inside the token
         * makes the span shorter than this.
         */
        final int length;

        TokenSpan(Object token, int length) {
            super(0x33888888);
            this.token = token;
            this.length = length;
        }
    }

    private final ArrayList<Object> tokens = new ArrayList<Object>();
    private OnTokenRemovedListener listener;
    /**
     * True only while rebuild sets the text, so afterTextChanged skips the change that rebuild
     * itself causes.
     */
    private boolean updating;

    public TokenTextView(Context context) {
        super(context);
        init();
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenTextView(Context context, AttributeSet attrs, int defStyle) {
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
                if (!updating) {
                    dropBrokenTokens(s);
                }
            }
        });
    }

    public final void setOnTokenRemovedListener(OnTokenRemovedListener listener) {
        this.listener = listener;
    }

    public final void addToken(Object token) {
        // Tokens are matched with equals, so adding one that is already listed leaves the text
        // unchanged.
        if (!tokens.contains(token)) {
            tokens.add(token);
            rebuild();
        }
    }

    public final void removeToken(Object token) {
        if (tokens.remove(token)) {
            rebuild();
        }
    }

    /** The text typed after the tokens. */
    public final String getSearchText() {
        Editable text = getText();
        int end = 0;
        // The search text starts at the end of the furthest token span; with no tokens, end stays
        // 0 and the whole text is returned, trimmed.
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        return text.subSequence(end, text.length()).toString().trim();
    }

    private static String labelOf(Object token) {
        if (token instanceof Participant) {
            return ((Participant) token).getDisplayName();
        }
        return String.valueOf(token);
    }

    /** Tokens whose text was edited are removed, and the listener is told. */
    private void dropBrokenTokens(Editable text) {
        ArrayList<Object> intact = new ArrayList<Object>();
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            // Example: a token labelled "Ann" gets a span of length 5 over "Ann, "; a backspace
            // that deletes the space leaves 4, so the token is not intact.
            if (text.getSpanEnd(span) - text.getSpanStart(span) == span.length) {
                intact.add(span.token);
            }
        }
        ArrayList<Object> removed = new ArrayList<Object>(tokens);
        removed.removeAll(intact);
        if (removed.isEmpty()) {
            return;
        }
        tokens.removeAll(removed);
        // Rebuilding before the callbacks puts back the labels of the tokens still listed and
        // keeps the text typed after them, so listeners see the updated field.
        rebuild();
        for (Object token : removed) {
            if (listener != null) {
                listener.onTokenRemoved(token);
            }
        }
    }

    private void rebuild() {
        // Read before setText, because the old spans mark where the search text begins.
        String search = getSearchText();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Object token : tokens) {
            int start = builder.length();
            builder.append(labelOf(token)).append(", ");
            builder.setSpan(new TokenSpan(token, builder.length() - start), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(search);
        updating = true;
        setText(builder);
        setSelection(builder.length());
        updating = false;
    }
}
