/*
 * Builds its form in code: a date picker, a time picker, a "forever" button and an OK button,
 * stacked vertically inside a ScrollView. Both buttons end in deliver, which hands one string to
 * the parent fragment and then leaves the screen. OK turns the picker fields into a Calendar and
 * formats it with PersonalAssistantSettings.formatCalendar. "Forever" sends foreverLabel instead.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.belrito.android.common.invite.PersonalAssistantSettings;

import java.util.Calendar;
import java.util.Date;

import nz.co.spark.cloudphone.android.R;

/**
 * Picks the time until which the personal assistant's presence holds, or "forever". The choice
 * goes back to the parent fragment as the "TIME" extra of a request 10 result, and the picker
 * then pops itself off the parent's back stack.
 */
public class UntilFragment extends Fragment {

    /** The until value meaning no end time. */
    public static final String foreverLabel = "Forever";

    /**
     * The date and time as the device's locale shows them, e.g. "12/31/2026 5:30 PM".
     */
    public static String formatDate(Date date, Context context) {
        // The two parts come from the device's own date and time formats, joined by a single
        // space, so the output follows the locale and the 12- or 24-hour setting.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);
        // Makes the time picker follow the user's 12- or 24-hour setting, matching what formatDate
        // prints.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        layout.addView(datePicker);
        layout.addView(timePicker);

        Button forever = new Button(context);
        forever.setText(R.string.forever);
        forever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver(foreverLabel);
            }
        });
        layout.addView(forever);

        Button ok = new Button(context);
        ok.setText(R.string.call_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.getInstance starts at the current moment, and set then overwrites year
                // through second. Milliseconds keep the current moment's value. DatePicker months
                // are zero-based like Calendar's, so the month passes through unchanged.
                Calendar cal = Calendar.getInstance();
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                deliver(PersonalAssistantSettings.formatCalendar(cal));
            }
        });
        layout.addView(ok);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        return scroll;
    }

    /**
     * Without a parent fragment the result is dropped but the screen is still popped. When the
     * fragment is detached (no fragment manager), nothing is popped.
     */
    private void deliver(String time) {
        Fragment parent = getParentFragment();
        if (parent != null) {
            // Calls the parent's onActivityResult directly, not through the activity, so the
            // parent must check for request code 10 and read the "TIME" extra.
            parent.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("TIME", time));
        }
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
