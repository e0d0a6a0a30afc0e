/*
 * Shows a contact's IM status in full, with the contact's name as the toolbar title and the status
 * text in the body. newInstance puts both values into the fragment arguments, onCreate reads them
 * back, and onViewCreated puts them into the toolbar and the text view. The navigation button goes
 * back when the activity is still running.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.logging.AccessibilityAnnouncer;

import nz.co.spark.cloudphone.android.R;

public final class ExpandedImStatusFragment extends FocusFragment
{
    private String name;

    private String status;

    private Toolbar toolbar;

    private TextView statusView;

    public ExpandedImStatusFragment()
    {
    }

    /**
     * The values travel in the arguments so that a fragment re-created through the empty
     * constructor keeps them.
     */
    public static ExpandedImStatusFragment newInstance(String name, String status)
    {
        ExpandedImStatusFragment expandedImStatusFragment = new ExpandedImStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_EXPANDED_IM_NAME", name);
        bundle.putString("EXTRA_EXPANDED_IM_STATUS", status);
        expandedImStatusFragment.setArguments(bundle);
        return expandedImStatusFragment;
    }

    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires arguments; a fragment created without newInstance has none, and this line then
        // throws NullPointerException.
        name = getArguments().getString("EXTRA_EXPANDED_IM_NAME");
        status = getArguments().getString("EXTRA_EXPANDED_IM_STATUS");
    }

    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState)
    {
        View view = layoutinflater.inflate(R.layout.expanded_im_status, viewgroup, false);
        return view;
    }

    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        // onReady runs before the title is set, so the toolbar's menu is prepared first.
        onReady();
        toolbar.collapseActionView();
        toolbar.setTitle(name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                FragmentActivity activity = getActivity();
                if(activity != null && !activity.isFinishing())
                {
                    activity.onBackPressed();
                }
            }

        });
        statusView = (TextView) view.findViewById(R.id.expanded_im_status);
        // A null status leaves the view empty.
        statusView.setText(status);
    }

    public final void onResume()
    {
        super.onResume();
        if(toolbar != null)
        {
            AccessibilityAnnouncer.announceTitle(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public final void onReady()
    {
        if(getActivity() != null && !isDetached())
        {
            getActivity().supportInvalidateOptionsMenu();
        }
        if(toolbar != null)
        {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    protected final View getDefaultFocusView()
    {
        // No view is named to receive default focus.
        return null;
    }
}
