/*
 * A selectable row that shows a rule title and, in mode 0, a phone number the user can edit
 * through a dialog. The setters for title, number and mode store their value in a field and then
 * call refreshViews, which redraws every child view from those fields on the UI thread. Tapping
 * the number area or the edit button opens showNumberDialog, whose OK handler writes the number
 * back through setPhoneNumber and then clicks this view. Checked state is held only by the radio
 * button, and the Checkable methods forward to it.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.util.Theme;
import com.welmelin.android.common.helpers.ActivityHelper;

import nz.co.spark.cloudphone.android.R;

/**
 * Sets checkbox-style button customized with text action.
 * Uses String title resource ID, phone number String or stated action as input parameters.
 */
public class PresenceRulesAction extends RelativeLayout implements Checkable {

    private TextView titleView;
    private TextView paramView;
    private RelativeLayout paramLayout;

    private ImageButton editButton;
    private ButtonDialog dialog;
    private RadioButton radioButton;

    private String title = "";
    private String phoneNumber = "";
    /**
     * Initial mode is not 0, so the number area stays hidden until setMode(0) is called.
     */
    private int mode = 4;

    /**
     * Kept from the constructor and cast to Activity in refreshViews, so this view must be created
     * with an Activity context.
     */
    private Context context;

    /**
     * Instantiates a new presence rules action.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public PresenceRulesAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Inflates with attachToRoot true, so the layout's children become children of this
        // RelativeLayout and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.presence_rules_action, this, true);

        titleView = (TextView) findViewById(R.id.title);

        paramLayout = (RelativeLayout) findViewById(R.id.param_layout);

        paramView = (TextView) findViewById(R.id.param);
        // The number and edit button start hidden, and refreshViews shows them once mode is 0.
        paramView.setVisibility(View.GONE);

        editButton = (ImageButton) findViewById(R.id.edit);
        editButton.setVisibility(View.GONE);

        radioButton = (RadioButton) findViewById(R.id.radiobutton);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setters may run before the view is attached, so the stored title, number and mode are
        // applied again here.
        refreshViews();
    }

    /**
     * Posts through runOnUiThread so setters called from a background thread still update the
     * views safely; the update runs later, not inside the setter.
     */
    private void refreshViews() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleView != null) {
                    titleView.setText(title);
                }

                if (paramView != null) {
                    // The number text is drawn disabled while no number is set, for example while
                    // the hint-like prompt is shown.
                    paramView.setEnabled(!phoneNumber.isEmpty());

                    // Only mode 0 shows the phone number parameter
                    if (mode == 0) {
                        paramView.setVisibility(View.VISIBLE);
                        if (phoneNumber.isEmpty()) {
                            paramView.setText(R.string.presence_rule_enter_number);

                            // With no number there is nothing to edit, so the row and edit button
                            // stop taking clicks and focus, and the clickable background is
                            // cleared.
                            editButton.setClickable(false);
                            editButton.setFocusable(false);

                            paramLayout.setClickable(false);
                            paramLayout.setFocusable(false);

                            paramLayout.setBackgroundResource(android.R.color.transparent);

                            if (editButton != null) {
                                editButton.setVisibility(View.GONE);
                            }
                        } else {
                            paramView.setText(phoneNumber);

                            // Setting a click listener also makes the view clickable again, which
                            // undoes the setClickable(false) from the empty-number branch.
                            editButton.setOnClickListener(clickListener);
                            editButton.setFocusable(true);

                            paramLayout.setOnClickListener(clickListener);
                            paramLayout.setFocusable(true);

                            paramLayout.setBackground(Theme.getClickableBackground(context));

                            if (editButton != null) {
                                editButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        paramView.setVisibility(View.GONE);
                        if (editButton != null) {
                            editButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showNumberDialog();
        }
    };

    /**
     * Show number input dialog, resolve visual effects and apply result to parameters.
     */
    public final void showNumberDialog() {
        // Guards against stacking a second dialog while one is already on screen; a dismissed
        // dialog is rebuilt from scratch.
        if (dialog == null || !dialog.isShowing()) {

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            final LinearLayout content = new LinearLayout(context);
            int vertOffset = ActivityHelper.getPixelOffset(context, R.dimen.viewOffsetMedium);
            content.setPadding(0, vertOffset, 0, vertOffset);

            final EditText input = new EditText(context);
            // Prefills the current number so the user edits it rather than retyping it.
            input.setText(phoneNumber);
            input.setHint(R.string.presence_rule_enter_number);
            input.setHintTextColor(ContextCompat.getColor(context, R.color.DimmedText));
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            content.addView(input, params);

            ButtonDialog.Builder builder = new ButtonDialog.Builder(context);
            builder.setCustomView(content).setTitleById(R.string.presence_rule_forward_to_number).setCancelable(true)
                    .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityHelper.hideKeyboard(context, input);
                            // Empty input only shows a reminder toast; dismiss is called only once
                            // a non-empty number is stored.
                            if (input.getText().toString().isEmpty()) {
                                Toast.makeText(context, R.string.numberremind, Toast.LENGTH_SHORT).show();
                            } else {
                                setPhoneNumber(input.getText().toString());
                                dialog.dismiss();
                                // Runs this row's click handling, as if the user had tapped it
                                // after entering the number.
                                performClick();
                            }

                        }
                    }).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityHelper.hideKeyboard(context, input);
                            dialog.dismiss();
                        }
                    });

            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns true if number is set.
     *
     * @return true, if successful
     */
    public final boolean hasPhoneNumber() {
        // True only for a non-null, non-empty number.
        return !TextUtils.isEmpty(phoneNumber);
    }

    /**
     * Sets the title.
     *
     * @param titleId
     *            the new title
     */
    public final void setTitle(int titleId) {
        // A titleId of -1 keeps the previous title, but the views are still refreshed.
        if (titleId != -1) {
            this.title = getResources().getString(titleId);
        }

        refreshViews();
    }

    /**
     * Gets the phone number.
     *
     * @return the phone number
     */
    public final String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Sets the phone number.
     *
     * @param phoneNumber
     *            the new phone number
     */
    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        refreshViews();
    }

    /**
     * Sets the mode.
     *
     * @param mode
     *            the new mode
     */
    public final void setMode(int mode) {
        this.mode = mode;
        refreshViews();
    }

    @Override
    public void setChecked(boolean checked) {
        // Without a radio button, setChecked does nothing and isChecked reports false.
        if (radioButton != null) {
            radioButton.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return radioButton != null ? radioButton.isChecked() : false;
    }

    @Override
    public void toggle() {
        if (radioButton != null) {
            radioButton.toggle();
        }
    }
}
