/*
 * Lets the user edit an IM status message and returns it to the calling activity. The title and
 * the starting text come from fragment arguments set by newInstance. Input is capped at 160
 * characters, and a toast warns whenever an edit leaves the text at that limit. Pressing OK puts
 * the text into the result intent under "extra_message", sets RESULT_OK and finishes the host
 * activity.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.logging.AccessibilityAnnouncer;
import com.belrito.android.logging.Toaster;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class EditImMessageFragment extends FocusFragment
{
    /**
     * Toolbar title, read back from the arguments in onViewCreated.
     */
    private String title;

    /**
     * Starting text for the message field.
     */
    private String status;

    /**
     * Container returned by getDefaultFocusView; it receives focus when OK is pressed.
     */
    private LinearLayout focusPool;

    private Button okButton;

    private Toolbar toolbar;

    EditText messageEdit;

    public EditImMessageFragment()
    {
    }

    /**
     * Title and status also go into the arguments, so a fragment re-created through the empty
     * constructor keeps both.
     */
    public static EditImMessageFragment newInstance(String title, String status)
    {
        EditImMessageFragment fragment = new EditImMessageFragment();
        fragment.title = title;
        fragment.status = status;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState)
    {
        return layoutinflater.inflate(R.layout.edit_im_message_fragment, viewgroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Arguments, when present, override the fields, so a re-created fragment shows the same
        // title and text.
        if(getArguments() != null)
        {
            title = getArguments().getString("title");
            status = getArguments().getString("status");
        }
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        // onReady runs before the title is set, so the toolbar's menu is prepared first.
        onReady();
        toolbar.collapseActionView();
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                FragmentActivity activity = getActivity();
                if(activity != null && !activity.isFinishing()) activity.onBackPressed();
            }
        });
        // The host activity must be an android.support.v7.app.AppCompatActivity, or this cast throws when the view
        // is created.
        final android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        messageEdit = (EditText)view.findViewById(R.id.edit_im_message);
        messageEdit.setText(status);
        // The LengthFilter drops input beyond 160 characters, including pasted text.
        messageEdit.setFilters(new InputFilter[] {
            new android.text.InputFilter.LengthFilter(160)
        });
        messageEdit.addTextChangedListener(new TextWatcher() {
            public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            public final void afterTextChanged(Editable editable)
            {
                // The warning shows after any edit that leaves the text at exactly 160 characters.
                if(messageEdit.getText().length() == 160)
                {
                    Toaster.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.max_message_length_error, new Object[] {
                            Integer.valueOf(160)
                    }));
                }
            }
        });
        okButton = (Button)view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v)
            {
                // Focus moves to focusPool before the result is sent.
                focusDefaultView();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("extra_message", getMessage());
                // The result goes to the activity, and the whole activity finishes rather than
                // just this fragment.
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

        });
        // The keyboard is shown for the message field.
        showSoftInputDelayed(messageEdit);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        if(toolbar != null) AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
    }

    @Override
    public final void onReady()
    {
        // The activity's options menu is invalidated only while attached; the toolbar menu is then
        // prepared directly.
        if(getActivity() != null && !isDetached()) getActivity().supportInvalidateOptionsMenu();
        if(toolbar != null) onPrepareOptionsMenu(toolbar.getMenu());
    }

    public final String getMessage()
    {
        // Needs onViewCreated to have run first; before that messageEdit is null and this throws
        // NullPointerException.
        return messageEdit.getText().toString();
    }

    @Override
    protected final View getDefaultFocusView()
    {
        return focusPool;
    }
}
