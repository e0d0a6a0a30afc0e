/*
 * Shows the in-call screen for a call held by CallController's XSI call manager and turns grid and
 * hang-up taps into requests to that manager. The fragment registers itself as the manager's UI
 * listener in onCreate and removes itself in onDestroy, so manager callbacks arrive between those
 * two points. onCallsUpdated, onHoldStateChanged and onTimeChanged post their work through
 * runOnUiThreadIfAttached. updateCalls does the full refresh: it fills the call bar from the
 * current call, rebuilds the held-call row on phones, pushes the manager's conference,
 * background-call and control flags into the shared XsiCallFunctionManager, and lays out the grid
 * again. onResume reads both calls directly, so the screen matches the manager after returning to
 * the foreground.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.activity.view.WaitingCallView;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.invite.XsiCallFunctionManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.util.Theme;

import org.belrito.common.res.R;

import java.util.ArrayList;

public class InCallFragment extends FocusFragment implements View.OnClickListener, CallActionListener, XsiCallEventsListener {

	protected static final String TAG = Logger.getTag(InCallFragment.class);
	
	private IncallGrid controls;
	private RelativeLayout callBar;
	private TextView displayName;
	private TextView displayMobile;
	private TextView participantCount;
	private TextView statusText;
	private TextView clockText;
	private LinearLayout waitingCallsLayout;
	private ImageView avatarIcon;
	private View hangupButton;
	/**
	 * Function state obtained through getInstance; the grid reads it in populate and updateCalls
	 * refreshes it with updateForCall, so the grid shows new state only after updateCalls runs.
	 */
	private XsiCallFunctionManager controlState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registration happens before any view exists, so a manager callback can come before
		// onViewCreated; the view-touching callbacks below are routed through
		// runOnUiThreadIfAttached.
		CallController.getInstance().getXsiCallManager().setUIListener(this);
		
		controlState = XsiCallFunctionManager.getInstance();
	}
	
	@Override
	public void onDestroy() {
		
		// Unregisters before super.onDestroy so the manager stops calling back into a fragment
		// that is being torn down.
		CallController.getInstance().getXsiCallManager().removeUIListener();
		
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.call, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Logger.log(TAG, "[xsi-call-fragment] onViewCreated()#started");
		
		callBar = (RelativeLayout) view.findViewById(R.id.call_bar);
		callBar.setBackground(Theme.getCallBarBackground(getContext()));
		
		displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
		displayMobile = (TextView) view.findViewById(R.id.tv_call_displaymobile);
		
		participantCount = (TextView) view.findViewById(R.id.participant_count);
		
		statusText = (TextView) view.findViewById(R.id.tv_call_status);
		clockText = (TextView) view.findViewById(R.id.tv_call_clock);
		
		waitingCallsLayout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
		
		avatarIcon = (ImageView) view.findViewById(R.id.icon_avatar);
		
		hangupButton = view.findViewById(R.id.btn_call_hangup);
		hangupButton.setOnClickListener(this);
		
		controls = (IncallGrid) view.findViewById(R.id.gridControls);
		// populate has to run before layoutButtons so the grid is built from the function state;
		// the listener is what sends button taps to onFunctionSelected.
		controls.populate(controlState);
		controls.setFunctionEventListener(this);
		controls.layoutButtons();
		
		LinearLayout transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);
		
		// These controls are not used on this screen. GONE removes the transfer row from layout,
		// while INVISIBLE keeps the space of the overflow button and chat area.
		transferCallControls.setVisibility(View.GONE);
		
		ImageButton callOverflow = (ImageButton) view.findViewById(R.id.callOverflow);
		callOverflow.setVisibility(View.INVISIBLE);
		
		RelativeLayout chatLayout = (RelativeLayout) view.findViewById(R.id.chat_layout);
		chatLayout.setVisibility(View.INVISIBLE);
		
		View leftMargin = view.findViewById(R.id.leftMargin);
		View rightMargin = view.findViewById(R.id.rightMargin);
		View paddingMobile = view.findViewById(R.id.paddingMobile);
		
		ImageView xsiIndicator = (ImageView) view.findViewById(R.id.call_quality);
		
		// The call-quality slot is reused as an indicator, showing the xsi_call drawable tinted
		// with the call white colour.
		Context context = xsiIndicator.getContext();
		Drawable icon = ContactUtils.tintDrawable(context, R.drawable.xsi_call, ContextCompat.getColor(context, R.color.call_white));
		xsiIndicator.setImageDrawable(icon);
		xsiIndicator.setVisibility(View.VISIBLE);

		// The two branches are exact opposites, so either the tablet side margins or the mobile
		// padding is visible, never both.
		if (CallController.getInstance().isTablet()) {
			
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
			
		} else {
			
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Pulls both calls from the manager instead of waiting for a callback; a null current call
		// makes updateCalls end the call.
		updateCalls(CallController.getInstance().getXsiCallManager().getCurrentCall(),
				CallController.getInstance().getXsiCallManager().getBackgroundCall());
	}

	@Override
	protected final View getDefaultFocusView() {
		return null;
	}
	
	@Override
	public final void onFunctionSelected(int function) {
		
		switch (function) {
		
		case 1: // hold
			// The hold button is disabled and laid out again before toggleHold, so a second tap is
			// not taken while the request is pending; onHoldStateChanged later sets its enabled
			// state from the resulting call.
			controls.setButtonEnabled(1, false);
			controls.layoutButtons();
			CallController.getInstance().getXsiCallManager().toggleHold();
			break;
			
		case 6: // swap
			CallController.getInstance().getXsiCallManager().swap(getActivity());
			break;
			
		case 7: // merge
			CallController.getInstance().getXsiCallManager().merge(getActivity());
			break;
			
		case 8: // add
			// Without a background call this starts a conference request; with one, the manager
			// adds a participant instead.
			if (CallController.getInstance().getXsiCallManager().hasBackgroundCall() == false) {
				CallController.getInstance().requestXsiConference();
			} else {
				CallController.getInstance().getXsiCallManager().addParticipant(getActivity());
			}
			break;
			
		case 9: // transfer
			// Without a background call the transfer goes straight to a new-call request;
			// otherwise the user chooses a target in a dialog.
			if (CallController.getInstance().getXsiCallManager().hasBackgroundCall() == false) {
				CallController.getInstance().requestXsiTransfer();
			} else {
				
				ArrayList<OptionItem> options = new ArrayList<OptionItem>();
				
				FragmentActivity activity = getActivity();
				
				// The dialog needs a live activity, so if the fragment is detached or has no
				// activity the tap has no effect.
				if (activity != null && isDetached() == false) {
				
					XsiCall backgroundCall = CallController.getInstance().getXsiCallManager().getBackgroundCall();
					
					String transferText;
					try {
						// The formatted string inserts the background call's name; if building it
						// throws, the unformatted string is used.
						transferText = getString(R.string.transfer_to_user, backgroundCall.getName());
					} catch (Exception ex) {
						transferText = getString(R.string.transfer_to_user);
					}
					
					// Transfer to the background call is offered only for a non-conference call. A
					// single background call gives two rows (id 0 at position 0, id 1 at position
					// 1), and a conference gives one row (id 1 at position 0).
					if (backgroundCall.isConference() == false) {
						options.add(new OptionItem(transferText, 0));
					}
					
					options.add(new OptionItem(getString(R.string.transfer_to_new), 1));
					
					OptionsAdapter optionsAdapter = new OptionsAdapter(activity, options);
			
					ListView lvOptions = new ListView(activity);
					lvOptions.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
					lvOptions.setDividerHeight(1);
					lvOptions.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));
					lvOptions.setAdapter(optionsAdapter);
			
					ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
					
					builder.setTitleById(R.string.transfer)
					.setCustomView(lvOptions)
					.setCancelable(true)
					.setCanceledOnTouchOutside();
				
					// The dialog is created before the item listener is attached because the
					// listener has to dismiss it.
					ButtonDialog dialog = builder.create();
			
					// on option selected
					lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							
							OptionItem selectedOption =	(OptionItem) parent.getItemAtPosition(position);
					
							// The branch tests the item id, not the position, because with a
							// conference background call id 1 sits at position 0.
							if (selectedOption.getId() == 0) {
								
								CallController.getInstance().getXsiCallManager().startTransferToBackgroundCall(getActivity());
								
							} else { // NEW_CALL
								
								CallController.getInstance().requestXsiTransfer();
							}
							
							// The chosen row is marked selected before the dialog closes.
							optionsAdapter.setSelectedPosition(position);
							optionsAdapter.notifyDataSetChanged();
					
							dialog.dismiss();
						}
					});
				
					dialog.show();
				}
			}
			break;
			
		case 10: // conference
			// Unlike add, this does not check for a background call before asking for a
			// conference.
			CallController.getInstance().requestXsiConference();
			break;
			
		default:
			break;
		};
	}

	/**
	 * Refreshes the whole screen from the two calls. A null central call ends the call and returns
	 * before any view or the control state is touched.
	 */
	private void updateCalls(XsiCall centralCall, XsiCall heldCall) {
		
		if (centralCall == null) {
			
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
			return;
		}
		
		// A named call shows the name as the title and describeCall as the second line; a call
		// with an empty name moves describeCall into the title and clears the second line.
		String displayProsticateName = centralCall.getName();
		if (TextUtils.isEmpty(displayProsticateName)) {
			
			displayName.setText(describeCall(centralCall));
			displayMobile.setText("");
			
		} else {
			
			displayName.setText(displayProsticateName);
			displayMobile.setText(describeCall(centralCall));
		}
		
		if (centralCall.isConference()) {
			avatarIcon.setVisibility(View.VISIBLE);
			avatarIcon.setImageResource(R.drawable.call_btn_participants);
		} else {
			avatarIcon.setVisibility(View.INVISIBLE);
		}
		
		// An alerting call shows the status text in place of the clock; otherwise the clock is
		// shown and onTimeChanged supplies its text.
		if (centralCall.isAlerting()) {
			
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.callingnull);
			
			clockText.setVisibility(View.GONE);
			
		} else {
			
			statusText.setVisibility(View.GONE);
			clockText.setVisibility(View.VISIBLE);
		}
		
		Logger.log(TAG, "[xsi-call-fragment] rebuildBackgroundCalls()");
		
		// The held-call row exists only on non-tablets. It is emptied first, so repeated updates
		// leave at most one WaitingCallView in it.
		if (CallController.getInstance().isTablet() == false) {
			
			waitingCallsLayout.removeAllViews();
			
			if (heldCall == null) {
				
				waitingCallsLayout.setVisibility(View.GONE);
								
			} else {
				
				WaitingCallView waitingCallInfoView = new WaitingCallView(CallController.getInstance().getContext());
				
				String displayName = heldCall.getName();
				// 1 = ringing, 2 = active, 3 = on hold
				int callStatus = 3;
				
				// Alerting is checked before active, so a call reporting both is shown as ringing;
				// a call that is neither keeps 3.
				if (heldCall.isAlerting()) {
					callStatus = 1;
					
				} else if (heldCall.isActive()) {
					callStatus = 2;
				}
				
				waitingCallInfoView.setTag(heldCall.getCallId());
				
				if (TextUtils.isEmpty(displayName)) {
				
					waitingCallInfoView.setCallInfo(describeCall(heldCall), "", callStatus);
					
				} else {
					
					waitingCallInfoView.setCallInfo(displayName, describeCall(heldCall), callStatus);	
				}
				
				waitingCallsLayout.addView(waitingCallInfoView);
				
				waitingCallsLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// update control button states
		controlState.updateForCall(CallController.getInstance().getXsiCallManager().hasConference(),
															 CallController.getInstance().getXsiCallManager().hasBackgroundCall(),
															 CallController.getInstance().getXsiCallManager().isCallControlEnabled());
		// updateForCall runs just before this, so the grid is laid out with the newly computed
		// function state.
		controls.layoutButtons();
		
		// on-hold
		onHoldStateChanged(centralCall);
	}
	
	private String describeCall(XsiCall call) {
		
		// Conferences get the conference label; other calls show their address after
		// StringUtils.stripSipPrefix.
		return call.isConference() ? getString(R.string.conference) : StringUtils.stripSipPrefix(call.getAddress());
	}
	
	public void onClick(View view) {
		
		// The identity check makes sure that only a tap on the hang-up button ends the call.
		if (view == hangupButton) {
		
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
		}
	}

	/**
	 * Sets hold button 1 from the call. Remotely held gives selected, disabled and the on-hold
	 * title. Locally held gives selected, enabled and the resume title. Anything else gives
	 * unselected, enabled and the hold title. The remote check comes first, so a call held on both
	 * sides cannot be resumed from here.
	 */
	public void onHoldStateChanged(XsiCall call) {
		
		runOnUiThreadIfAttached(new Runnable() {
			
			public final void run() {
		
				if (call.isRemotelyHeld()) {
					
					Logger.log(TAG, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + false + " selectedFlag=" + true + " textId=" + R.string.onhold_uppercase);
					
					controls.setButtonSelected(1, true);
					controls.setButtonEnabled(1, false);
					if (R.string.onhold_uppercase > 0) {
						controls.setButtonTitle(1, R.string.onhold_uppercase);
					}
					controls.layoutButtons();
					
				} else if (call.isHeld()) {
					
					Logger.log(TAG, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + true + " selectedFlag=" + true + " textId=" + R.string.btn_call_resume_value);
					
					controls.setButtonSelected(1, true);
					controls.setButtonEnabled(1, true);
					if (R.string.btn_call_resume_value > 0) {
						controls.setButtonTitle(1, R.string.btn_call_resume_value);
					}
					controls.layoutButtons();
					
				} else {
					
					Logger.log(TAG, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + true + " selectedFlag=" + false + " textId=" + R.string.btn_call_hold_value);
					
					controls.setButtonSelected(1, false);
					controls.setButtonEnabled(1, true);
					if (R.string.btn_call_hold_value > 0) {
						controls.setButtonTitle(1, R.string.btn_call_hold_value);
					}
					controls.layoutButtons();
				}
			}
		});
	}
	
	/**
	 * Manager callback; the refresh is posted so that updateCalls touches the views through
	 * runOnUiThreadIfAttached.
	 */
	public void onCallsUpdated(XsiCall centralCall, XsiCall heldCall) {
		
		runOnUiThreadIfAttached(new Runnable() {
				
			public final void run() {

				updateCalls(centralCall, heldCall);
			}
		});
	}
	
	public void onTimeChanged(String time) {
		
		runOnUiThreadIfAttached(new Runnable() {
			
			public final void run() {
				
				// The text is shown as given; the clock is visible only while the central call is
				// not alerting.
				clockText.setText(time);
			}
		});
	}
	
	/**
	 * Not posted to the UI thread. It forwards only to an activity that implements
	 * ActiveCallsUpdateListener, and does nothing when there is no activity, because instanceof is
	 * false for null.
	 */
	public void onWaitingCallTerminated() {
		
		Activity activity = getActivity();
		
		if (activity instanceof ActiveCallsUpdateListener) {
				
			((ActiveCallsUpdateListener) activity).onWaitingCallTerminated();
		}
	}

	@Override
	public final void onReady() {
	    
		// The options menu is refreshed only while the fragment has an activity.
		if (getActivity() != null) {
	        
			getActivity().supportInvalidateOptionsMenu();
	    }
	    
	    return;
	}
}
