/*
 * Shows an undimmed popup list of audio-source options and passes the tapped option's command to a
 * listener. newInstance attaches the listener, and onCreateView reads the placement from the
 * fragment arguments and inflates the list. onViewCreated fills the list and wires clicks.
 * onResume sizes the window and anchors it to the top or bottom end edge. onDismiss sends the
 * closing command.
 */
package com.belrito.android.common.activity.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.PopupMenuAdapter;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;

import org.belrito.android.common.R;

import java.util.ArrayList;
import java.util.List;

public final class PopupMenuFragment extends DialogFragment {
	
	public interface MenuListener {
        void onMenuCommand(int command);
	}

	/**
	 * Set only through newInstance; when null, item taps and dismissal report nothing.
	 */
	private MenuListener listener = null;

	private ListView listView;

	/**
	 * Both placement values come from the arguments; without a bundle they stay false and 0,
	 * giving a bottom-anchored popup with no offset.
	 */
	private boolean topLocation;
	private int offset;

	/**
	 * Placement is not taken here; callers supply it separately as the "LOC_TOP" and "LOC_OFFSET"
	 * arguments.
	 */
	public static PopupMenuFragment newInstance(MenuListener listener) {
		PopupMenuFragment menuFragment = new PopupMenuFragment();
		menuFragment.listener = listener;
		return menuFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog receives its content, so this runs
        // before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		// Read the placement arguments
		Bundle bundle = getArguments();
		if (bundle != null) {
			topLocation = bundle.getBoolean("LOC_TOP", false);
			offset = bundle.getInt("LOC_OFFSET");
		}

		View rootView = inflater.inflate(R.layout.menu_popup_dialog, container);

		listView = (ListView) rootView.findViewById(android.R.id.list);

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

		List<OptionItem> optionsList = new ArrayList<OptionItem>();

        // The audio-source entries appear only while there is a current call; otherwise the list
        // is empty. Each item's command is the audio source it selects: 0 speaker, 1 handset,
        // 2 Bluetooth.
        if (CallController.getInstance().getCurrentCall() != null) {
            optionsList.add(new OptionItem(getString(R.string.btn_call_phone_speaker_value), 0, true, R.drawable.call_btn_speaker));
            optionsList.add(new OptionItem(getString(R.string.btn_call_handset), 1, true, R.drawable.call_btn_handset));
            optionsList.add(new OptionItem(getString(R.string.btn_call_bluetooth), 2, true, R.drawable.call_btn_bluetooth));
        }
		final PopupMenuAdapter adapter = new PopupMenuAdapter(activity, optionsList, true);

		listView.setDividerHeight(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The command is the tapped option's id, not its list position, so the 0, 1 and 2
				// values set above reach the listener unchanged.
				int command = adapter.getOption(position).getId();
				if (listener != null) {
					listener.onMenuCommand(command);
				}
			}
		});
		adapter.notifyDataSetChanged();

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		Dialog dialog = getDialog();
		Window window = dialog.getWindow();

		WindowManager.LayoutParams layout = window.getAttributes();
		// A zero dim amount leaves the screen behind the popup fully visible.
		layout.dimAmount = 0;

		// Measure the decor view before sizing the window
		Window decorWindow = getDialog().getWindow();
		View decorView = decorWindow.getDecorView();
		int widthMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		decorView.measure(widthMode, heightMode);

		// Width is fixed at 250 dp converted to pixels, while height wraps the list.
		layout.width = ContactUtils.dpToPx(getActivity(), 250.0);
		layout.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// With TOP gravity, y counts down from the top edge; with BOTTOM, up from the bottom edge.
		// An offset of 40 thus leaves a 40-pixel gap from whichever edge is chosen.
		if (topLocation) {
			window.setGravity(Gravity.TOP | Gravity.END); 
		} else {
			window.setGravity(Gravity.BOTTOM | Gravity.END); 
		}

		layout.y = offset;
		
		window.setAttributes(layout);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Fires on every dismissal, including a touch outside, which is enabled in onCreateView.
		if (listener != null) {
			// Command sent when the menu is closed
			listener.onMenuCommand(3);
		}
	}
}
