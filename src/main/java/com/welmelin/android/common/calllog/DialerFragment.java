/*
 * Runs the dial-pad tab. Digits typed on the keypad or keyboard collect in digitsText, and the
 * voice or video button hands them to CallHelper, or to the NumberChooser host in chooser mode.
 * During an active call each keypad digit goes straight to that call instead. The mode field picks
 * among these three behaviours: updateForMode recomputes it from the host's chooser flag and the
 * current call's hold state, and every key and click handler branches on it. A layout listener
 * sizes the dialpad switch from the view height, and the overflow button opens a menu fragment
 * through OverflowClickListener, which shares the overflow overlay with hideOverflowMenu.
 */
package com.welmelin.android.common.calllog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.Dialpad;
import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.callbacks.NumberChooser;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.Theme;
import com.welmelin.android.common.helpers.ActivityHelper;
import com.welmelin.android.common.helpers.PresenceUi;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

@SuppressWarnings("ConstantConditions")
public class DialerFragment extends Fragment implements View.OnClickListener, TabContent {

	static final String logTag = Logger.getTag(DialerFragment.class);

	/**
	 * Digits collect in the field and are dialled or chosen from there.
	 */
	static final int MODE_NORMAL = 1;

	/**
	 * Set while a current call exists and is not on hold: keypad digits go to that call instead of
	 * the field, and the voice and video buttons are disabled.
	 */
	static final int MODE_ADHOC_CONFERENCE = 2;

	/**
	 * Set when the host activity is in chooser mode: the entered number goes to callModeListener
	 * instead of placing a call, and the overflow and video buttons are hidden.
	 */
	static final int MODE_CHOOSER = 3;

	/**
	 * Package-private so OverflowClickListener can show and hide it along with the overflow menu;
	 * a tap on it closes the menu.
	 */
	RelativeLayout overflowOverlay;

	CallHelper callHelper;

	/**
	 * Always the host MainActivity, set in onCreate.
	 */
	NumberChooser callModeListener;

	/**
	 * Holds one of the three MODE_ constants; updateForMode clears the field whenever it changes
	 * this value.
	 */
	int mode = MODE_NORMAL;

	/**
	 * Kept across view re-creation: onCreateView reads the old field's text before replacing the
	 * field with the newly inflated one.
	 */
	EditText digitsText;

	private ImageButton voiceButton;

	private View videoButton;

	private TextView voipModeLabel;

	RelativeLayout dialpadLayout;

	private TintableImageView menuOverflow;

	LinearLayout dialpadSwitch;

	private Dialpad dialPad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity; any other activity makes this cast throw.
		MainActivity mainActivity = (MainActivity) getActivity();
		callModeListener = mainActivity;
		if (mainActivity.isChooserMode()) {
			mode = MODE_CHOOSER;
		} else {
			mode = MODE_NORMAL;
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer_activity, container, false);

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dial_actions);
		layout.setBackground(Theme.getDialActionsBackground(getActivity()));

		dialpadSwitch = (LinearLayout) view.findViewById(R.id.dialpadSwitch);
		dialpadSwitch.setBackground(Theme.getDialpadSwitchBackground(getContext()));

		dialpadLayout = (RelativeLayout) view.findViewById(R.id.dialpadLayout);
		dialpadSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (dialpadLayout.getVisibility() == RelativeLayout.GONE) {
					dialpadLayout.setVisibility(RelativeLayout.VISIBLE);
				} else {
					dialpadLayout.setVisibility(RelativeLayout.GONE);
				}
			}
		});

		// Hides the switch when the view got shorter than on the previous layout and shows it
		// otherwise, then sizes it from the measured height.
		View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {

			// Bottom edge seen on the previous call; it starts at 0, so the first layout always
			// shows the switch.
			int oldHeight;

			// adjust visibility and height of dialpadSwitch
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (bottom < oldHeight) {
					dialpadSwitch.setVisibility(RelativeLayout.GONE);
					setDialpadSwitchHeight(view.getMeasuredHeight(), 0);
				} else {
					dialpadSwitch.setVisibility(RelativeLayout.VISIBLE);
					if (ClientCommonApplication.getInstance().isTablet() || ClientCommonApplication.getInstance().isLandscapeMode()) {
						setDialpadSwitchHeight(view.getMeasuredHeight(), 1);
					} else {
						setDialpadSwitchHeight(view.getMeasuredHeight(), 2);
					}
				}
				oldHeight = bottom;
			}

			private void setDialpadSwitchHeight(int viewHeight, int dividerHeight) {
				// Worked example: a measured height of 1057 gives 4 * (1057 / 5.285...) = 800, so
				// the switch becomes 800/6 = 133 when hidden, 800/5 = 160 on tablets or in
				// landscape and 800/4 = 200 on phones in portrait, all by integer division.
				int height = (int) (4 * (viewHeight / 5.284977084680767));
				ViewGroup.LayoutParams params = dialpadSwitch.getLayoutParams();
				// Set only when it changes: setting it asks for another layout pass, which calls
				// this listener again.
				if (params.height != height / (6 - dividerHeight)) {
					params.height = height / (6 - dividerHeight);
					dialpadSwitch.setLayoutParams(params);
				}
			}

		};

		view.addOnLayoutChangeListener(onLayoutChangeListener);

		// When the view is rebuilt for an existing fragment, the previous digits field still holds
		// its text; that text is carried into the new field with the cursor at the end.
		String restoredDigits = null;
		if (digitsText != null) {
			restoredDigits = digitsText.getText().toString();
		}

		digitsText = (EditText) view.findViewById(R.id.digitsText);
		digitsText.setInputType(InputType.TYPE_CLASS_PHONE);
		digitsText.setLongClickable(true);
		digitsText.setTextIsSelectable(true);
		// From Lollipop on, focus alone does not raise the soft keyboard; the focus listener below
		// asks for it explicitly, posted so the request runs after the focus change has been
		// handled.
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			digitsText.setShowSoftInputOnFocus(false);
		}

		digitsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(final View view, boolean hasFocus) {
				if (hasFocus) {
					view.post(new Runnable() {
						public void run() {
							InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMgr.showSoftInput(view, 0);
						}
					});
				}
			}
		});

		if (restoredDigits != null) {
			digitsText.setText(restoredDigits);
			digitsText.setSelection(restoredDigits.length());
		}

		digitsText.setOnKeyListener(new View.OnKeyListener() {

			// Returning true stops the field from handling the key itself. In ad-hoc mode the
			// digits 0 to 9 are sent to the current call (or a toast shows while it is on hold)
			// and fall through to the star and pound case, so none of these keys reach the field.
			// Enter passes the text to callModeListener and clears it, and Delete goes to
			// onClickDelete. Chooser mode handles only Enter; normal mode leaves every key to the
			// field.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = true;
				if (mode == MODE_ADHOC_CONFERENCE) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_0:
						case KeyEvent.KEYCODE_1:
						case KeyEvent.KEYCODE_2:
						case KeyEvent.KEYCODE_3:
						case KeyEvent.KEYCODE_4:
						case KeyEvent.KEYCODE_5:
						case KeyEvent.KEYCODE_6:
						case KeyEvent.KEYCODE_7:
						case KeyEvent.KEYCODE_8:
						case KeyEvent.KEYCODE_9:
							Call call = ClientCommonApplication.getInstance().getCallController().getCurrentCall();
							if (!call.isOnHold()) {
								// The character sent comes from the event's Unicode value, not
								// from keyCode.
								call.sendDigit("" + (char) event.getUnicodeChar());
							} else {
								Toast.makeText(getActivity(), R.string.no_active_call_desc, Toast.LENGTH_SHORT).show();
							}
						case KeyEvent.KEYCODE_STAR:
						case KeyEvent.KEYCODE_POUND:
							consumed = true;
							break;
						case KeyEvent.KEYCODE_ENTER:
							callModeListener.onNumberChosen(digitsText.getText().toString());
							clearDigits();
							break;
						case KeyEvent.KEYCODE_DEL:
							onClickDelete(v);
							break;
						default:
							consumed = false;
							break;
					}
				} else if (mode == MODE_CHOOSER) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							callModeListener.onNumberChosen(digitsText.getText().toString());
							clearDigits();
							break;
						default:
							consumed = false;
							break;
					}
				} else {
					consumed = false;
				}

				return consumed;
			}

		});

		dialPad = (Dialpad) view.findViewById(R.id.dialPad);
		dialPad.setDialpadListener(new Dialpad.DialpadListener() {

			// Keypad presses: digits are appended in normal and chooser modes and sent to the
			// current call in ad-hoc mode. '+' is handled in every mode and always goes to the
			// front of the field; a '0' is appended first when the field is empty, so an empty
			// field becomes "+0".
			public void onKey(View v, char ch) {
				if ((MODE_NORMAL == mode || MODE_CHOOSER == mode) && ch >= '0' && ch <= '9') {
					digitsText.getText().append(ch);
				} else if (MODE_ADHOC_CONFERENCE == mode && ch >= '0' && ch <= '9') {
					Call call = ClientCommonApplication.getInstance().getCallController().getCurrentCall();
					if (!call.isOnHold()) {
						call.sendDigit("" + ch);
					} else {
						Toast.makeText(getActivity(), R.string.no_active_call_desc, Toast.LENGTH_SHORT).show();
					}
				} else if (ch == '+') {
					if (digitsText.getText().length() == 0) {
						digitsText.getText().append('0');
					}
					digitsText.getText().insert(0, "+");
				}
			}

			public void onKey(char ch) {
				if (ch == '0') {
					digitsText.getText().append('0');
				}
				digitsText.getText().append('+');
			}

		});
		// Moving focus up from the top row of the dialpad goes to the digits field
		dialPad.findViewById(org.belrito.ui.dialpad.R.id.button1).setNextFocusUpId(R.id.digitsText);
		dialPad.findViewById(org.belrito.ui.dialpad.R.id.button2).setNextFocusUpId(R.id.digitsText);
		dialPad.findViewById(org.belrito.ui.dialpad.R.id.button3).setNextFocusUpId(R.id.digitsText);
		View deleteButton = view.findViewById(R.id.deleteButton);
		deleteButton.setBackground(Theme.getButtonBackground(view.getContext()));
		// A tap deletes one character; a long press clears the field through clearDigits, which
		// may store the text as the last dialled number.
		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onClickDelete(v);
			}

		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				clearDigits();
				return true;
			}

		});

		menuOverflow = (TintableImageView) view.findViewById(R.id.menuOverflow);
		menuOverflow.setBackground(Theme.getButtonBackground(view.getContext()));

		callHelper = new CallHelper(getActivity());

		voipModeLabel = (TextView) view.findViewById(R.id.voip_mode_label);

		// The VoIP label appears only when VoIP is available and its switch is enabled in the
		// configuration.
		if (ClientCommonApplication.getInstance().isVoipAvailable() && ClientCommonApplication.getInstance().getUcConfiguration().isVoipSwitchEnabled()) {
			voipModeLabel.setVisibility(View.VISIBLE);
			updateVoipLabel();
		} else {
			voipModeLabel.setVisibility(View.GONE);
		}

		voiceButton = (ImageButton) view.findViewById(R.id.voice_button);
		voiceButton.setOnClickListener(this);
		voiceButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press flips the stored VoIP preference instead of dialling.
				PreferenceStore.setVoipModeEnabled(!PreferenceStore.isVoipModeEnabled());
				refreshVoipLabelOnUiThread();
				/* update after voip mode switched */
				updateForMode(mode == MODE_CHOOSER);
				/* clear entered digits */
				clearDigits();
				return true;
			}
		});

		Drawable tintedDrawable = PresenceUi.getTintedDrawable(R.drawable.dialpad_voice_regular, R.color.CallButtonReverse);
		voiceButton.setImageDrawable(tintedDrawable);

		videoButton = view.findViewById(R.id.video_button);
		videoButton.setOnClickListener(this);
		videoButton.setBackground(Theme.getButtonBackground(view.getContext()));

		overflowOverlay = (RelativeLayout) view.findViewById(R.id.menuOverflowFragmentOverlay);
		overflowOverlay.setVisibility(View.GONE);
		overflowOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideOverflowMenu();
			}
		});

		// The listener holds this fragment so it can reach overflowOverlay.
		OverflowClickListener overflowListener = new OverflowClickListener(this);
		menuOverflow.setOnClickListener(overflowListener);

		// Runs once all views exist, since updateForMode does nothing while digitsText is null.
		updateForMode(mode == MODE_CHOOSER);
		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The overflow menu is closed whenever the options menu is prepared.
		hideOverflowMenu();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Sets key 1's selected state from the current counts once the dialpad exists.
		updateMissedCallsIndicator();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshCallHistory();
	}

	@Override
	public void onPause() {
		hideOverflowMenu();
		super.onPause();
	}

	/**
	 * Briefly blinks the digits field
	 */
	public final void flashDigits() {
		if (digitsText != null) {
			// Fades from opaque to transparent over 250 ms and, with one reversed repeat, back
			// again: 500 ms in all.
			Animation anim = new AlphaAnimation(1.00f, 0.00f);
			anim.setDuration(250);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);
			digitsText.startAnimation(anim);
		}
	}

	/**
	 * The chooser branch only hides buttons; the voice button is hidden only while connected and
	 * otherwise keeps its current visibility. In every other case the mode becomes ad-hoc when a
	 * current call exists and is not on hold, and normal otherwise. On a change the field is
	 * cleared before mode is assigned, so clearDigits still sees the old mode: leaving normal mode
	 * with "123" typed stores "123" as the last dialled number.
	 */
	public final void updateForMode(boolean forceChooserMode) {
		if (digitsText != null) {
			int newMode = 0;
			if (forceChooserMode) {
				newMode = MODE_CHOOSER;
				menuOverflow.setVisibility(View.INVISIBLE);
				videoButton.setVisibility(View.INVISIBLE);
				if (ClientCommonApplication.getInstance().isConnected()) {
					voiceButton.setVisibility(View.INVISIBLE);
				}
			} else {
				ClientCommonApplication appInstance = ClientCommonApplication.getInstance();
				UcConfiguration appConfig = appInstance.getUcConfiguration();

				// Setup Overflow button for these features:
				// Call pull.
				// Call park-retrieve.
				// VoIP mode switch.
				boolean showOverflow = appInstance.isHosted()
						&& (appInstance.getCallController().isCallPullEnabled()
						|| appInstance.getCallController().isCallParkEnabled()
						|| appInstance.isVoipAvailable() && appConfig.isVoipSwitchEnabled());

				// The test above needs isHosted for all three features, and because && binds
				// tighter than ||, the VoIP feature needs both availability and the switch.
				if (showOverflow) {
					menuOverflow.setVisibility(View.VISIBLE);
				} else {
					menuOverflow.setVisibility(View.INVISIBLE);
				}

				// Show or hide video call button
				if (ClientCommonApplication.getInstance().getCallController().isVideoEnabled()) {
					videoButton.setVisibility(View.VISIBLE);
				} else {
					videoButton.setVisibility(View.INVISIBLE);
				}

				voiceButton.setVisibility(View.VISIBLE);

				// Disabled buttons are also dimmed to half opacity so their state shows.
				Call currentCall = ClientCommonApplication.getInstance().getCallController().getCurrentCall();
				if (currentCall == null || currentCall.isOnHold()) {
					newMode = MODE_NORMAL;
					digitsText.setHint(R.string.enter_phone_number);
					voiceButton.setEnabled(true);
					voiceButton.setAlpha(1.0F);
					videoButton.setEnabled(true);
					videoButton.setAlpha(1.0F);
				} else {
					newMode = MODE_ADHOC_CONFERENCE;
					digitsText.setHint(R.string.enter_digits);
					voiceButton.setEnabled(false);
					voiceButton.setAlpha(0.5F);
					videoButton.setEnabled(false);
					videoButton.setAlpha(0.5F);
				}
			}
			if (newMode != mode) {
				clearDigits();
				mode = newMode;
			}
		}
	}

	/**
	 * Updates label depending on VoIP mode (on/off)
	 */
	private void updateVoipLabel() {
		if (PreferenceStore.isVoipModeEnabled()) {
			voipModeLabel.setText(R.string.voip_mode_on);
		} else {
			voipModeLabel.setText(R.string.voip_mode_off);
		}
	}

	@Override
	public final void onTabReselected() {
		clearDigits();
	}

	/**
	 * Needs digitsText to be set. Non-empty text is stored as the last dialled number except in
	 * ad-hoc mode, and the field is then emptied.
	 */
	public final void clearDigits() {
		Logger.logEntry(logTag, "onClear()#started");
		final String digitsString = digitsText.getText().toString();
		if (!TextUtils.isEmpty(digitsString) && mode != MODE_ADHOC_CONFERENCE) {
			PreferenceStore.setLastDialedNumber(digitsString);
		}
		digitsText.setText("");
		Logger.logExit(logTag, "onClear()#finished");
	}

	/**
	 * Update missed calls indicator
	 */
	public final void updateMissedCallsIndicator() {
		// Key 1 is marked selected while there is at least one missed call or unread voicemail;
		// nothing happens before the dialpad view exists.
		if (dialPad != null) {
			Dialpad dialPad = this.dialPad;
			boolean missedCallsExist = ClientCommonApplication.getInstance().getMissedCallCount() > 0;
			boolean voicemailWaiting = ClientCommonApplication.getInstance().getUnreadVoicemailCount() > 0;
			dialPad.findViewById(org.belrito.ui.dialpad.R.id.button1).setSelected(missedCallsExist || voicemailWaiting);
		}
	}

	/**
	 * Marks the voicemail key (1) while unread voicemails wait.
	 */
	public final void updateVoicemailBadge() {
		// Gives key 1 the same selected state as updateMissedCallsIndicator, from the same two
		// counts.
		if (dialPad != null) {
			boolean voicemailWaiting = ClientCommonApplication.getInstance().getUnreadVoicemailCount() > 0;
			boolean missedCallsExist = ClientCommonApplication.getInstance().getMissedCallCount() > 0;
			dialPad.findViewById(org.belrito.ui.dialpad.R.id.button1).setSelected(voicemailWaiting || missedCallsExist);
		}
	}

	/**
	 * A voicemail call was started from the dialer: the typed digits are cleared, as for any call
	 * placed from here.
	 */
	public final void onVoicemailCallStarted() {
		// Skipped before the view exists, since clearDigits needs the field.
		if (digitsText != null) {
			clearDigits();
		}
	}

	/**
	 * Puts the focus on the number field.
	 */
	public final void focusInput() {
		if (digitsText != null) {
			digitsText.requestFocus();
		}
	}

	/**
	 * Checks activity alive
	 */
	private boolean isActivityAlive() {
		// Guards the fragment-manager work in hideOverflowMenu and refreshVoipLabelOnUiThread
		// against a missing or finishing activity.
		return getActivity() != null && !getActivity().isFinishing();
	}

	@Override
	public final void onTabSelected() {
		Logger.logEntry(logTag, "onTabSelected()#started");
		// Hides the soft keyboard for the digits field when the tab comes into view.
		ActivityHelper.hideKeyboard(getActivity(), digitsText);
		Logger.logExit(logTag, "onTabSelected()#finished");
	}

	@Override
	public final void onTabUnselected() {
		hideOverflowMenu();
	}

	@Override
	public final void refreshCallHistory() {
		Logger.logEntry(logTag, "onRefresh()#started");
		// Only logs; the exit entry is written only when the fragment is added and in a layout.
		if (isAdded() && isInLayout()) {
			Logger.logExit(logTag, "onRefresh()#finished");
		}
	}

	@Override
	public void onClick(View view) {
		Logger.debug(logTag, "onClick()#started   view=" + view);
		// An empty field recalls the last dialled number, with the cursor at the end, instead of
		// calling, or shows a reminder toast when none is stored. With digits present, the voice
		// button hands them to callModeListener in chooser mode without clearing. Otherwise either
		// button clears the field first, which stores the number as last dialled outside ad-hoc
		// mode, and then places the call.
		String digitsString = digitsText.getText().toString();
		if (TextUtils.isEmpty(digitsString)) {
			String lastView = PreferenceStore.getLastDialedNumber();
			if (lastView != null && !TextUtils.isEmpty(lastView)) {
				digitsText.setText(lastView);
				digitsText.setSelection(lastView.length());
			} else {
				Toast.makeText(getActivity(), R.string.numberremind, Toast.LENGTH_SHORT).show();
			}
			Logger.debug(logTag, "onClick()#finished#1");
		} else {
			if (R.id.voice_button == view.getId()) {
				if (mode == MODE_CHOOSER) {
					callModeListener.onNumberChosen(digitsString);
				} else {
					clearDigits();
					callHelper.makeVoiceCall(digitsString);
				}
			} else if (R.id.video_button == view.getId()) {
				clearDigits();
				callHelper.makeVideoCall(digitsString);
			}
		}
	}

	void onClickDelete(View v) {
		// In ad-hoc mode, delete sends "*" to the call, and only while it is not on hold.
		if (MODE_ADHOC_CONFERENCE == mode) {
			Call call = ClientCommonApplication.getInstance().getCallController().getCurrentCall();
			if (!call.isOnHold()) {
				call.sendDigit("*");
			}
		} else {
			Editable digits = digitsText.getText();
			// Removes the character just before the cursor: "1234" with the cursor at 2 becomes
			// "134". A cursor at 0 leaves the text unchanged.
			int length = digits.length();
			int selectionStart = digitsText.getSelectionStart();
			if (selectionStart == 0) {
				return;
			}
			if (length == 0) {
				digits.clear();
			} else {
				digits.replace(selectionStart - 1, selectionStart, "");
			}
		}
	}

	public final void hideOverflowMenu() {
		if (isActivityAlive()) {
			// OverflowClickListener adds the menu under this same tag; once it is removed, the
			// next overflow tap creates a new menu.
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag("MENU_OVERFLOW_FRAGMENT_DIALPAD");
			if (fragment != null) {
				fragmentManager.beginTransaction().remove(fragment).commit();
			}
			if (overflowOverlay != null) {
				overflowOverlay.setVisibility(View.GONE);
			}
		}
	}

	public final void refreshVoipLabelOnUiThread() {
		// Can be called from any thread: the label update is posted to the activity's UI thread,
		// and dropped when the activity is gone or finishing.
		if (isActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					updateVoipLabel();
				}
			});
		}
	}

}
