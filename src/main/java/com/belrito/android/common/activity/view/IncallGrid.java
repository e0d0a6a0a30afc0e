/*
 * Builds a grid of in-call function buttons with up to two rows of three. populate makes one
 * FunctionButton for each recognised function code from the provider and stores it in allButtons
 * under the provider's priority key. layoutButtons then keeps the buttons whose keys the provider
 * reports as available, places at most six in ascending key order with 1dp dividers, and restores
 * keyboard focus. It reads functionManager, so populate must run first. A button click is
 * forwarded to the CallActionListener as the button's function code. The remaining methods find
 * buttons by tag or by function code to change their state, icon, title or speaker toggle.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.CallFunctionProvider;
import com.belrito.android.util.ContactUtils;

import org.belrito.android.common.R;

import java.util.Map;
import java.util.TreeMap;

public class IncallGrid extends LinearLayout implements View.OnClickListener {
	@Nullable private CallActionListener listener;
	/**
	 * Holds every button created by populate, keyed by priority; visibleButtons is the subset
	 * currently placed in the rows, in the same key order.
	 */
	private TreeMap<Integer, FunctionButton> allButtons = new TreeMap<>();
	TreeMap<Integer, FunctionButton> visibleButtons = new TreeMap<>();
	private Context context;
	@Nullable private CallFunctionProvider functionManager;
	private final View leftMarginView;
	private final View rightMarginView;
	private final View bottomMarginView;

	public IncallGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.incall_grid, this, true);
		leftMarginView = view.findViewById(R.id.leftMargin);
		rightMarginView = view.findViewById(R.id.rightMargin);
		bottomMarginView = view.findViewById(R.id.bottomMargin);
	}
	
	public final void populate(CallFunctionProvider callFunctionManager) {
		// Tablets show the margin views around the grid, and other devices collapse them.
		if(CallController.getInstance().isTablet()){
			// set incall grid margin
			leftMarginView.setVisibility(View.VISIBLE);
			rightMarginView.setVisibility(View.VISIBLE);
			bottomMarginView.setVisibility(View.VISIBLE);
		}else{
			leftMarginView.setVisibility(View.GONE);
			rightMarginView.setVisibility(View.GONE);
			bottomMarginView.setVisibility(View.GONE);
		}
		functionManager = callFunctionManager;
		// Keys are priorities that fix the order of the buttons, and values are function codes; a
		// TreeMap iterates the keys in ascending order.
		TreeMap<Integer, Integer> functions = callFunctionManager.getAllFunctions();
		
		for(Map.Entry<Integer, Integer> entry : functions.entrySet()) {
			int function = entry.getValue();
			int drawable = -1;
			int buttonText = -1;
			int id = -1;
			boolean isToggle = false;
			// Each function code selects a drawable, a title and a view id, and only mute (0) and
			// speaker (2) are toggles; codes 3 and 12 share the add-video icon.
			switch (function) {
			case 0:
				drawable = R.drawable.call_btn_mute;
				buttonText = R.string.btn_call_mute_value;
				id = R.id.audio_call_control_mute;
				isToggle = true;
				break;
			case 1:
				drawable = R.drawable.call_btn_hold;
				buttonText = R.string.btn_call_hold_value;
				id = R.id.audio_call_control_hold;
				break;
			case 2:
				drawable = R.drawable.call_btn_speaker;
				buttonText = R.string.btn_call_speaker_value;
				id = R.id.audio_call_control_speaker;
				isToggle = true;
				break;
			case 3:
				drawable = R.drawable.call_btn_addvideo;
				buttonText = R.string.btn_call_add_video;
				id = R.id.audio_call_control_addvideo;
				break;
			case 4:
				drawable = R.drawable.call_btn_dialpad;
				buttonText = R.string.btn_call_keypad_value;
				id = R.id.audio_call_control_dialpad;
				break;
			case 5:
				drawable = R.drawable.call_btn_add;
				buttonText = R.string.new_call;
				id = R.id.audio_call_control_newcall;
				break;
			case 6:
				drawable = R.drawable.call_btn_swapcall;
				buttonText = R.string.swap;
				id = R.id.audio_call_control_swapcall;
				break;
			case 7:
				drawable = R.drawable.call_btn_merge;
				buttonText = R.string.btn_call_merge_value;
				id = R.id.audio_call_control_merge;
				break;
			case 8:
				drawable = R.drawable.call_btn_add_participant;
				buttonText = R.string.btn_call_add_participant;
				id = R.id.audio_call_control_add_participant;
				break;
			case 9:
				drawable = R.drawable.call_btn_transfer;
				buttonText = R.string.transfer;
				id = R.id.audio_call_control_transfer;
				break;
			case 10:
				drawable = R.drawable.call_btn_conference;
				buttonText = R.string.conference;
				id = R.id.audio_call_control_conference;
				break;
			case 12:
				drawable = R.drawable.call_btn_addvideo;
				buttonText = R.string.video_menu_title_voiceonly;
				id = R.id.audio_call_control_voiceonly;
				break;
			default:
				break;
			}
			// A code with no case here, such as 11, leaves buttonText at -1 and gets no button.
			if(buttonText != -1) {
				FunctionButton button = new FunctionButton(context, drawable, buttonText, function, isToggle);
				if(id != -1) {
					button.setId(id);
				}
				// A later populate call overwrites entries that have the same key but does not
				// remove the other entries.
				allButtons.put(entry.getKey(), button);
			}
		}
	}

	public final void layoutButtons() {
		// The context must be an Activity. The focused button's function code is saved because
		// removing all views below drops focus.
		View focused = ((Activity) context).getCurrentFocus();
		int buttonId = -1;
		if(focused instanceof FunctionButton) {
			buttonId = ((FunctionButton) focused).getFunction();
		}
		
		// Only the keys of the available functions are matched against allButtons; their values
		// are not compared.
		TreeMap<Integer, Integer> sortedFunctions = functionManager.getAvailableFunctions();
		visibleButtons.clear();
		for(Integer priority : sortedFunctions.keySet()) {
			FunctionButton button = allButtons.get(priority);
			if(button != null) {
				visibleButtons.put(priority, button);
			}
		}
		
		LinearLayout topRow = (LinearLayout) findViewById(R.id.gridTopRow);
		LinearLayout bottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);
		// Both rows are emptied first, because a view can have only one parent and each call adds
		// the buttons again.
		topRow.removeAllViews();
		bottomRow.removeAllViews();
		int buttonNumber = 0;
		
		final int width = ContactUtils.dpToPx(context, 1.0);
		// Weight 1 splits each row evenly among the buttons; the dividers take a fixed 1dp width.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		layoutParams.weight = 1;
		for(Integer key : visibleButtons.keySet()) {
			FunctionButton button = visibleButtons.get(key);
			// The tag is the function code, which the focus restore and setButtonEnabled and
			// setButtonSelected use to find the button.
			button.setTag(button.getFunction());
			button.setOnClickListener(this);
			
			// Buttons 0-2 go in the top row and buttons 3-5 in the bottom row, and any further
			// ones are dropped. A divider goes before every button except the first in a row; five
			// buttons give B|B|B on top and B|B below.
			if(buttonNumber < 3) {
				if(buttonNumber > 0) {
					View divider = new View(context);
					divider.setLayoutParams(new LayoutParams(width, LayoutParams.FILL_PARENT));
					topRow.addView(divider);
				}
				topRow.addView(button, layoutParams);
				buttonNumber++;
			} else if(buttonNumber < 6) {
				if(buttonNumber > 3) {
					View divider = new View(context);
					divider.setLayoutParams(new LayoutParams(width, LayoutParams.FILL_PARENT));
					bottomRow.addView(divider);
				}
				bottomRow.addView(button, layoutParams);
				buttonNumber++;
			}
		}

		// A partly filled bottom row is padded with divider-and-placeholder pairs so its cells
		// line up with the top row; four buttons give one real button and two placeholders.
		// Placeholders have function -1, no tag and no click listener.
		if(buttonNumber > 3) {
			bottomRow.setVisibility(VISIBLE);
			while(buttonNumber < 6) {
				View divider = new View(context);
				divider.setLayoutParams(new LayoutParams(width, LayoutParams.FILL_PARENT));
				bottomRow.addView(divider);
				bottomRow.addView(new FunctionButton(context, -1, -1, -1, false), layoutParams);
				++buttonNumber;
			}
		} else {
			// With three or fewer buttons the bottom row is hidden and the top row is not padded.
			bottomRow.setVisibility(GONE);
		}
		
		// After layout, refocus previously focused button, or first button.
		final int focusedFunction = buttonId;
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The saved code is -1 when nothing was focused, and no button has -1 as its tag,
				// so that case falls back to the button with the lowest visible key.
				FunctionButton button = (FunctionButton)findViewWithTag(focusedFunction);
				if(button != null) {
					button.requestFocus();
				} else if(visibleButtons.size() > 0) {
                    if (visibleButtons.get(visibleButtons.firstKey()) != null) {
                        visibleButtons.get(visibleButtons.firstKey()).requestFocus();
                    }
                }
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		// Only real buttons have this listener, so placeholders never report -1.
		if(view instanceof FunctionButton) {
			int function = ((FunctionButton) view).getFunction();
			if(listener != null) {
				listener.onFunctionSelected(function);
			}
		}
	}
	
	public final void setButtonEnabled(int priority, boolean enabled) {
		// The argument is compared with the tags, which hold function codes, so it finds nothing
		// until layoutButtons has set the tags.
		FunctionButton button = (FunctionButton) findViewWithTag(priority);
		if(button != null) {
			button.setEnabled(enabled);
			// A disabled button is also made unfocusable, so keyboard or D-pad navigation skips
			// it.
			button.setFocusable(enabled);
		}
	}
	
	public final void setButtonSelected(int priority, boolean selected) {
		FunctionButton button = (FunctionButton) findViewWithTag(priority);
		if(button != null) {
			button.setSelected(selected);
		}
	}
	
	/**
	 * Changes only the map; the rows change when layoutButtons runs next. Nothing happens if the
	 * function is already visible or has no button in allButtons.
	 */
	public final void addButton(int function) {
		for(Map.Entry<Integer, FunctionButton> entry : visibleButtons.entrySet()) {
			if(function == entry.getValue().getFunction()) {
				return;
			}
		}
		for(Map.Entry<Integer, FunctionButton> entry : allButtons.entrySet()) {
			if(function == entry.getValue().getFunction()) {
				visibleButtons.put(entry.getKey(), entry.getValue());
				return;
			}
		}
	}
	
	public final void removeButton(int function) {
		for(Map.Entry<Integer, FunctionButton> entry : visibleButtons.entrySet()) {
			if(function == entry.getValue().getFunction()) {
				// Returning right after the removal stops the loop before the iterator would see
				// the modified map.
				visibleButtons.remove(entry.getKey());
				return;			
			}
		}
	}
	
	// Function 2 is the speaker button.
	public final void setButtonIcon(int drawable) {
		// Changes only the speaker button, and only while it is visible.
		for(Map.Entry<Integer, FunctionButton> entry : visibleButtons.entrySet()) {
			if(2 == entry.getValue().getFunction()) {
				entry.getValue().setIcon(drawable);
				return;			
			}
		}
	}
	
	public final void setButtonTitle(int function, int title) {
		for(Map.Entry<Integer, FunctionButton> entry : visibleButtons.entrySet()) {
			if(function == entry.getValue().getFunction()) {
				entry.getValue().setTitle(title);
				return;			
			}
		}
	}
	
	public final void setButtonDescription(int function) {
		for(Map.Entry<Integer, FunctionButton> entry : visibleButtons.entrySet()) {
			if(2 == entry.getValue().getFunction()) {
				// The argument is given to the speaker button's setDescription; it does not select
				// which button changes.
				entry.getValue().setDescription(function);
				return;			
			}
		}
	}
	
	public final void setSpeakerToggle(boolean speakerOn) {
		for(Map.Entry<Integer, FunctionButton> entry : visibleButtons.entrySet()) {
			if(2 == entry.getValue().getFunction()) {
				// Sets the speaker button's toggle state; nothing changes if the speaker button is
				// not visible.
				entry.getValue().setToggle(speakerOn);
				return;			
			}
		}
	}
	
	public final void setFunctionEventListener(@Nullable CallActionListener functionEventListener) {
		// Passing null stops clicks from being forwarded.
		listener = functionEventListener;
	}
}
