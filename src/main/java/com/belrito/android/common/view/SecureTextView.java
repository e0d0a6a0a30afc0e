/*
 * An editable text field that blocks selecting and copying its content. Each constructor calls
 * configure, which turns off long clicks, installs an action-mode callback that refuses to open
 * the selection menu, and clears focus on every touch. onTouchEvent also switches off the
 * framework editor's insertion handle by reflection on each press, and suggestions are always
 * reported as disabled.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * TextView implementation preventing text selection and copying.
 */
public class SecureTextView extends TextInputEditText {

    /**
     * Instantiates a new secure text view.
     *
     * @param context the context
     */
    public SecureTextView(final Context context) {
        super(context);
        configure();
    }

    /**
     * Instantiates a new secure text view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public SecureTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    /**
     * Instantiates a new secure text view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public SecureTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    /**
     * Configure.
     */
    private void configure() {
        // Without long clicks, a long press cannot start word selection.
        setLongClickable(false);
        ActionMode.Callback actionModeEmptyCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the action mode, so no cut, copy or paste menu appears.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {}

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        };
        setCustomSelectionActionModeCallback(actionModeEmptyCallback);
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                clearFocus();
                // Returning false lets the event still reach onTouchEvent below.
                return false;
            }
        });
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The handle is switched off on each press, before super handles the touch, so it takes
        // effect for that same gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                // Reaches TextView's private editor and sets its insertion-controller flag to
                // false, which stops the cursor handle from appearing. If a field is missing, any
                // exception is ignored and the touch is handled normally.
                Class<?> editorClass = Class.forName("android.widget.Editor");
                Field f_InsertionControllerEnabled = editorClass.getDeclaredField("mInsertionControllerEnabled");
                f_InsertionControllerEnabled.setAccessible(true);

                Field f_Editor = TextView.class.getDeclaredField("mEditor");
                f_Editor.setAccessible(true);

                f_InsertionControllerEnabled.set(f_Editor.get(this), false);
            } catch (Exception ignored) {
                // IGNORED
            }
        }

        return super.onTouchEvent(event);
    }
}
