/*
 * Shows a frameless popup with three group actions (start chat, edit, delete), placed near an
 * anchor whose bounds come from the LOC_TOP, LOC_BOTTOM and LOC_RIGHT arguments. A tap casts the
 * hosting activity to GroupOverflowListener and forwards the group given through setGroup. Delete
 * first opens a confirmation dialog. onResume measures the popup and places its window from the
 * anchor bounds, switching to a second placement when the anchor is near the bottom.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.PopupMenuAdapter;
import com.belrito.android.common.listeners.GroupOverflowListener;
import com.belrito.xmpp.android.extended.ContactGroup;

import java.util.ArrayList;
import java.util.List;

import nz.co.spark.cloudphone.android.R;

public final class GroupOverflowMenuFragment extends DialogFragment {

	/**
	 * Anchor bounds in pixels, read in onCreateView; they stay 0 when no arguments are given.
	 */
	private int locBottom;
	private int locRight;
	private int locTop;

	/**
	 * Must be set through setGroup before an option is tapped, since every action and the delete
	 * message use it.
	 */
	private ContactGroup group;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// remove default DialogFragment frame
		int style = STYLE_NO_FRAME, theme = R.style.Panel_PopupMenu;

		setStyle(style, theme);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// requestFeature has to run before the dialog's content is added, which is why it comes
		// before inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		Bundle arguments = getArguments();

		if (arguments != null) {
			locTop = arguments.getInt("LOC_TOP");
			locBottom = arguments.getInt("LOC_BOTTOM");
			locRight = arguments.getInt("LOC_RIGHT");

		}

		View outerView = inflater.inflate(
				R.layout.menu_popup_dialog, container, false);

		outerView
				.setBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);

		// Option ids: 2 = start chat, 0 = edit group, 1 = delete group
		List<OptionItem> values = new ArrayList<OptionItem>();

		values.add(new OptionItem(
				getString(R.string.contact_start_chat_with_group),
				2));

		values.add(new OptionItem(getString(R.string.contact_edit_group),
				0));

		values.add((new OptionItem(getString(R.string.contact_remove_group),
				1)));

		final PopupMenuAdapter adapter = new PopupMenuAdapter(getActivity(),
				values, false);

		ListView list = (ListView) outerView.findViewById(android.R.id.list);

		// set layout params
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		list.setLayoutParams(params);
		list.setDivider(ContextCompat.getDrawable(getActivity(),
				R.color.Separators));
		list.setDividerHeight(1);
		list.setSelector(android.R.color.transparent);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Throws ClassCastException if the hosting activity does not implement
				// GroupOverflowListener; null only when detached.
				final GroupOverflowListener groupOverflowEventListener = (GroupOverflowListener) getActivity();

				if (groupOverflowEventListener != null) {

					OptionItem selectedOption = adapter.getOption(arg2);

					switch (selectedOption.getId()) {

					case 2:

						groupOverflowEventListener.startGroupChat(group);
						break;

					case 0:
						groupOverflowEventListener.editGroup(group);
						break;

					// deleteGroup runs only when the user confirms with OK. Cancel or touching
					// outside does nothing.
					case 1:
						new ButtonDialog.Builder(getActivity()).setMessage(
								getString(R.string.custom_group_deletion_text, group.getName()))
								.setTitleById(R.string.confirm_deletion)
								.setPositiveButton(
										R.string.call_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {

												dialog.dismiss();

												groupOverflowEventListener.deleteGroup(group);

											}
										}).setNegativeButton(
										R.string.call_cancel, null).setCancelable(true)
								.setCanceledOnTouchOutside().create().show();

						break;

					default:

					}
				}

				// The popup is dismissed at once, even for delete; the confirmation is a separate
				// dialog built on the activity, so it stays up.
				dismiss();

			}
		});

		return outerView;
	}

	public final void setGroup(ContactGroup contactgroup) {
		group = contactgroup;
	};

	@Override
	public final void onResume() {
		super.onResume();

		Window window = getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);

		WindowManager.LayoutParams wlp = window.getAttributes();

		// A dim amount of 0 leaves the screen behind the popup undimmed.
		wlp.dimAmount = 0.0f;

		// Measuring with UNSPECIFIED gives the popup's natural size, which the placement below
		// relies on.
		getDialog()
				.getWindow()
				.getDecorView()
				.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));

		wlp.width = getDialog().getWindow().getDecorView().getMeasuredWidth();

		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Gravity LEFT makes x an offset from the left edge, so the popup's right edge lines up
		// with the anchor's: locRight 1000 and width 300 give x 700.
		wlp.x = locRight
				- getDialog().getWindow().getDecorView().getMeasuredWidth();

		int offset = locBottom - locTop;

		int by = getActivity().getWindow().getDecorView().getMeasuredHeight();

		// The measured height is already in pixels, so it is used as is.
		int menuHeight = getDialog().getWindow().getDecorView()
				.getMeasuredHeight();

		// Gravity BOTTOM makes y a distance from the bottom. With window height 1920, anchor 400
		// to 500 and menu height 300, offset is 100 and y = 1920 - 500 - 300 - 50 = 1070, so the
		// popup spans 550 to 850 from the top.
		wlp.y = by - locBottom - menuHeight - offset / 2;

		// Show the menu below the anchor when it does not fit above it
		if (by <= (locBottom + menuHeight + offset)) {

			// With anchor 1600 to 1700 in the same window, 1920 <= 2100 holds, so y = 100 + 220 =
			// 320 and the popup spans 1300 to 1600, ending at the anchor's top.
			wlp.y = offset + (by - locBottom);

		}

		window.setAttributes(wlp);

	}
}
