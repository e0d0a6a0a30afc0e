/*
 * Shows the dialpad's overflow commands as a list and reports the chosen command's id to the host
 * activity. Which commands appear depends on configuration: the VoIP mode toggle (id 2), call pull
 * (id 0) and retrieve parked call (id 1). The host must implement OnDialpadOverflowEventListener,
 * which onAttach enforces before any click can be delivered.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.PopupMenuAdapter;
import com.belrito.android.common.config.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class DialpadOverflowFragment extends ListFragment
{
    public interface OnDialpadOverflowEventListener
    {
        /**
         * Receives the id of the chosen option: 2, 0 or 1 as assigned in onViewCreated.
         */
        public abstract void onCommandSelected(int commandId);
    }

    private OnDialpadOverflowEventListener listener = null;

    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement the listener fails at attach time with a message
            // naming the activity.
            listener = (OnDialpadOverflowEventListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException((new StringBuilder()).append(activity.toString()).append(" must implement OnDialpadOverflowEventListener").toString());
        }
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        return super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
    }

    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        List<OptionItem> opitons = new ArrayList<OptionItem>();
        // The toggle appears only when VoIP mode is supported and its toggle is enabled in
        // configuration.
        if(ClientCommonApplication.getInstance().isVoipModeSupported() && ClientCommonApplication.getInstance().getUcConfiguration().isVoipModeToggleEnabled())
        {
            String modeText;
            // The label names the action, not the state: when VoIP mode is on, the "off" string is
            // shown.
            if(PreferenceStore.isVoipModeEnabled())
            {
                modeText = getString(R.string.btn_call_voip_mode_off_value);
            }
            else
            {
                modeText = getString(R.string.btn_call_voip_mode_on_value);
            }
            // The id passed here is what onCommandSelected receives for this row.
            opitons.add(new OptionItem(modeText, 2, (byte)0));
        }
        if(ClientCommonApplication.getInstance().getUcConfiguration().isCallPullEnabled())
        {
            opitons.add(new OptionItem(getString(R.string.btn_call_pull_call_value), 0, (byte)0));
        }
        if(ClientCommonApplication.getInstance().getCallController().isCallParkEnabled())
        {
            opitons.add(new OptionItem(getString(R.string.btn_call_retrieve_call_value), 1, (byte)0));
        }
        // Options are added in the order toggle, call pull, park, but any may be missing, so a
        // click reads the id from the adapter's option at that position instead of using the
        // position itself.
        final PopupMenuAdapter adapter = new PopupMenuAdapter(activity, opitons, false);

        getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(ContextCompat.getColor(getContext(), 0x106000d));
        getListView().setSelector(0x106000d);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
            {
                // For example, with only call pull and park shown, position 1 yields id 1.
                int commandId = adapter.getOption(i).getId();
                listener.onCommandSelected(commandId);
            }
        });
        adapter.notifyDataSetChanged();
        getListView().requestFocus();
        super.onViewCreated(view, savedInstanceState);
    }

    public final void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if(!hidden)
        {
            // The list takes focus again each time the fragment is shown.
            getListView().requestFocus();
        }
    }
}
