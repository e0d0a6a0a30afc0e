/*
 * Shows the call's current security level in one centred TextView, fed by the
 * SecurityClassificationManager from CallController. The fragment is the manager's listener only
 * between onResume and onPause. Every callback, and onResume itself, goes through onRefresh, which
 * reads the level and posts it to the UI thread. A tap lists the manager's levels in a
 * ButtonDialog; the level picked is passed to requestLevelChange, and then the dialog closes.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.SecurityClassificationListener;
import com.belrito.android.common.invite.SecurityClassificationManager;

import java.util.ArrayList;

import org.belrito.android.common.R;

/**
 * Security classification bar of the in-call screen: shows the call's current level, and a tap
 * offers the available levels; the one picked is requested from the server.
 */
public class IncallSecurityFragment extends Fragment implements SecurityClassificationListener, View.OnClickListener {

    private TextView levelText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        levelText = new TextView(getActivity());
        levelText.setGravity(Gravity.CENTER);
        levelText.setOnClickListener(this);
        return levelText;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The level may have changed while the fragment was paused, so it is read again here.
        getManager().setListener(this);
        onRefresh();
    }

    @Override
    public void onPause() {
        // Callbacks stop reaching the fragment once it is paused.
        getManager().clearListener();
        super.onPause();
    }

    private static SecurityClassificationManager getManager() {
        return CallController.getInstance().getSecurityClassificationManager();
    }

    @Override
    public void onClick(View view) {
        // Declared final so the click listener can look up the picked level by its position.
        final ArrayList<String> levels = getManager().getLevels();
        // With no levels known, the tap does nothing and no dialog opens.
        if (levels == null || levels.isEmpty()) {
            return;
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, levels));
        final ButtonDialog dialog = new ButtonDialog.Builder(getActivity()).setCustomView(list)
                .setNegativeButton(R.string.call_cancel, null).setCancelable(true).create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows the levels in list order, so position indexes the same list.
                getManager().requestLevelChange(levels.get(position));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onLevelsAvailable() {
        onRefresh();
    }

    @Override
    public void onLevelsCleared() {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The level is read on the calling thread and only setText is posted. When getActivity()
        // is null the update is dropped.
        final String level = getManager().getCurrentLevel();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // levelText is null before onCreateView.
                    if (levelText != null) {
                        levelText.setText(level);
                    }
                }
            });
        }
    }

    @Override
    public void onLevelChanged(String newLevel) {
        onRefresh();
    }
}
