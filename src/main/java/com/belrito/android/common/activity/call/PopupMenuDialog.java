/*
 * Builds and places an overflow menu for the current call. onCreateView reads the placement and
 * voice-control flags from the arguments and inflates the list. onViewCreated picks an ordered
 * function map based on device type, video state and that flag, and turns its values into
 * OptionItems with title, icon and enabled state; it may then add park and transfer-to-mobile
 * items. onResume and onConfigurationChanged size the list to its rows and pin the window to the
 * right edge. Both item clicks and dismissal report through the shared listener, with the item's
 * id or 100.
 */
package com.belrito.android.common.activity.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.PopupMenuAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.CallFunctionManager;
import com.belrito.android.util.ContactUtils;

import org.belrito.android.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Popup menu with the overflow options of the current call.
 */
public final class PopupMenuDialog extends DialogFragment {
    /**
     * Receives both the id of a tapped item and the dismissal code 100; while null, clicks and
     * dismissal go unreported, since both callers check for null.
     */
    private CallActionListener listener = null;

    /**
     * Whether the popup is anchored at the top of the screen.
     */
    private boolean locateAtTop;
    /**
     * The pop up menu location Offset.
     */
    private int locationOffset;
    /**
     * The option menu list view.
     */
    ListView listView;
    /**
     * Whether the voice controls are shown.
     */
    private boolean showVoiceControl;

    /**
     * Default Constructor.
     */
    public PopupMenuDialog() {}

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate so the dialog is created without a frame and with the panel theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // requestFeature only works before the window's content is set, which is why it happens
        // here rather than after the view exists.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A touch outside cancels the dialog, which ends in onDismiss and the listener's 100
        // notification.
        getDialog().setCanceledOnTouchOutside(true);

        Bundle intentBundle = getArguments();
        // Without arguments the fields keep their defaults: bottom anchoring, offset 0 and voice
        // controls off; a missing LOC_OFFSET also reads as 0.
        if (intentBundle != null) {
            locateAtTop = intentBundle.getBoolean("LOC_TOP", false);
            locationOffset = intentBundle.getInt("LOC_OFFSET");
            showVoiceControl = intentBundle.getBoolean("SHOW_VOICE_CONTROL", false);
        }

        View rootView = inflater.inflate(R.layout.menu_popup_dialog, container);
        // Kept in a field because onViewCreated fills it and updateDialogSize measures it later.
        listView = (ListView) rootView.findViewById(android.R.id.list);
        return rootView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        CallController callController = CallController.getInstance();
        List<OptionItem> options = new ArrayList<OptionItem>();

        Call call = callController.getCurrentCall();
        // With no current call no adapter is set, and updateDialogSize then skips the list-height
        // step because getAdapter() returns null.
        if (call != null) {
            boolean isTestCall = call.isTestCall();
            boolean selectedVideoTab = call.isVideo();
            TreeMap<Integer, Integer> overflowFunctions;
            // On a tablet the voice map is used only for an audio call with voice controls shown;
            // a phone picks strictly by call type. Example: tablet, audio call, SHOW_VOICE_CONTROL
            // false gives the tablet map.
            if (callController.isTablet()) {
                if (call.isVideo() || !showVoiceControl) {
                    overflowFunctions = CallFunctionManager.getInstance()
                            .getTabletOverflowFunctions();
                } else {
                    overflowFunctions = CallFunctionManager.getInstance()
                            .getVoiceOverflowFunctions();
                }
            } else {
                if (!call.isVideo()) {
                    overflowFunctions = CallFunctionManager.getInstance().getVoiceOverflowFunctions();
                } else {
                    overflowFunctions = CallFunctionManager.getInstance().getVideoOverflowFunctions();
                }
            }
            int titleId = -1;
            int icon = -1;
            boolean enabled = false;
            Integer macroType = null;
            // TreeMap iterates in ascending key order, so the keys set the menu order and each
            // value picks the function.
            for (Map.Entry<Integer, Integer> entry : overflowFunctions.entrySet()) {
                // Reset on every entry because several cases only narrow this base with &&; mute,
                // speaker and add participant keep it unchanged.
                enabled = (!call.isOnHold() && call.isAccepted()) ? true : false;
                // Cleared each pass so a title or icon from the previous entry never carries over.
                icon = -1;
                titleId = -1;
                macroType = entry.getValue();
                switch (macroType) {
                    case 0: // mute
                        titleId = R.string.btn_call_mute_value;
                        icon = selectedVideoTab ? R.drawable.video_call_control_mute
                                                : R.drawable.audio_call_control_mute;
                        break;
                    case 1: // hold
                        titleId = R.string.btn_call_hold_value;
                        // Hold is also disabled for test calls.
                        enabled = enabled && !isTestCall;
                        icon = selectedVideoTab ? R.drawable.video_call_control_hold
                                                : R.drawable.audio_call_control_hold;
                        break;
                    case 2: // speaker
                        titleId = R.string.btn_call_speaker_value;
                        icon = selectedVideoTab ? R.drawable.video_call_control_speaker
                                                : R.drawable.audio_call_control_speaker;
                        break;
                    case 3: // add video
                        titleId = R.string.btn_call_add_video;
                        // For a test call video depends only on the configuration flag.
                        if (isTestCall) {
                            enabled = enabled && callController.getUCConfiguration().isTestCallVideoEnabled();
                        } else {
                            String roomNumber = callController.getMyRoomInfoData().getRoomNumber();
                            // Otherwise add video is disabled only for an outgoing call whose
                            // dialed number equals the user's room number while
                            // isUvsVideoEnabled() is false; for example, dialing one's own room
                            // with that flag off greys the item out.
                            enabled =
                                    enabled
                                            && (!call.isOutgoing()
                                                    || !call.getOriginalDialedNumber().equals(roomNumber) || callController
                                                    .isUvsVideoEnabled());
                        }
                        icon = selectedVideoTab ? R.drawable.video_call_control_addvideo
                                                : R.drawable.audio_call_control_addvideo;
                        break;
                    case 4: // keypad
                        titleId = R.string.btn_call_keypad_value;
                        icon = selectedVideoTab ? R.drawable.video_call_control_dialpad
                                                : R.drawable.audio_call_control_dialpad;
                        // Replaces the base rather than narrowing it, so the keypad stays usable
                        // during early media, before the call is accepted.
                        enabled = !call.isOnHold() && call.isAcceptedOrEarlyMedia();
                        break;
                    case 5: // new call
                        // continue skips adding the item at all, so New Call is hidden during a
                        // talk-first transfer or while background calls exist.
                        if (call.isTransferTalkFirst() || callController.hasBackgroundCalls()) {
                            continue;
                        }
                        titleId = R.string.new_call;
                        enabled = call.isAccepted() && !isTestCall;
                        icon = selectedVideoTab ? R.drawable.video_call_control_newcall
                                                : R.drawable.audio_call_control_newcall;
                        break;
                    case 6: // swap call
                        // Swap is only listed when a background call exists; otherwise the entry
                        // is dropped, like New Call.
                        if (callController.hasBackgroundCalls()) {
                            titleId = R.string.btn_call_swap_value;
                            enabled = call.isAccepted() && !isTestCall && !call.isFAC();
                            icon = selectedVideoTab ? R.drawable.video_call_control_swapcall
                                                    : R.drawable.audio_call_control_swapcall;
                        } else {
                            continue;
                        }
                        break;
                    case 7: // merge
                        titleId = R.string.btn_call_merge_value;
                        // Merge ignores the local hold state and checks only acceptance and remote
                        // hold.
                        enabled = call.isAccepted() && !call.isRemoteHold();
                        icon = selectedVideoTab ? R.drawable.video_call_control_merge
                                                : R.drawable.audio_call_control_merge;
                        break;
                    case 8: // add participant
                        titleId = R.string.btn_call_add_participant;
                        icon = selectedVideoTab ? R.drawable.video_call_control_add_participant
                                                : R.drawable.audio_call_control_add_participant;
                        break;
                    case 9: // transfer
                        titleId = R.string.transfer;
                        enabled = call.isAccepted() && !call.isRemoteHold() && !isTestCall;
                        icon = selectedVideoTab ? R.drawable.video_call_control_transfer
                                                : R.drawable.audio_call_control_transfer;
                        break;
                    case 10: // conference
                        titleId = R.string.conference;
                        enabled = call.isAccepted() && !call.isRemoteHold() && !isTestCall;
                        icon = selectedVideoTab ? R.drawable.video_call_control_conference
                                                : R.drawable.audio_call_control_conference;
                        break;
                    case 11: // manage conference
                        titleId = R.string.btn_manage_conference_value;
                        // Enabled for any accepted call, even one on hold.
                        enabled = call.isAccepted();
                        icon = selectedVideoTab ? R.drawable.video_call_control_participants
                                : R.drawable.audio_call_control_participants;
                        break;
                    case 12: // convert to voice only
                        titleId = R.string.video_menu_title_voiceonly;
                        // Outside test calls, voice-only keeps the base state of not on hold and
                        // accepted.
                        if (isTestCall) {
                            enabled = enabled && callController.getUCConfiguration().isTestCallVideoEnabled();
                        }
                        icon = selectedVideoTab ? R.drawable.video_call_control_voiceonly
                                : R.drawable.audio_call_control_voiceonly;
                        break;
                    default:
                        break;
                }
                // One row per entry not skipped; the row id is the map value, which the click
                // handler later reports.
                options.add(new OptionItem(getString(titleId), macroType, enabled, icon));
            }
            // Recomputed because the loop leaves this variable holding whatever the last case
            // assigned.
            enabled = (!call.isOnHold() && call.isAccepted()) ? true : false;
            if (callController.isCallParkEnabled()) {
                OptionItem item = null;
                // Park uses id 15 and is disabled while background calls exist, for FAC calls and
                // for test calls.
                item = new OptionItem(getString(R.string.btn_call_park_call_value), 15,
                        !callController.hasBackgroundCalls() && !call.isFAC() && enabled
                                && !isTestCall,
                                selectedVideoTab ? R.drawable.video_call_control_park_call
                                        : R.drawable.audio_call_control_park_call);
                options.add(item);
            }

            // Transfer to mobile uses id 16 and is never offered for a conference call.
            if (callController.getUCConfiguration().isTransferToMobileEnabled() && !call.isConference()) {
                OptionItem item = null;
                boolean state = enabled && !isTestCall;
                int image = selectedVideoTab ? R.drawable.video_call_control_circuit_switch
                        : R.drawable.audio_call_control_circuit_switch;
                item =
                        new OptionItem(getString(R.string.text_transfer_to_mobile),
                                16, state, image);
                options.add(item);
            }

            final PopupMenuAdapter adapter = new PopupMenuAdapter(getActivity(), options, true);
            // With zero divider height the divider term in updateDialogSize adds nothing to the
            // list height.
            listView.setDividerHeight(0);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    // The row position is mapped back to the option's id, so tapping the swap row
                    // reports 6 regardless of where it sits in the list.
                    final int macro = adapter.getOption(position).getId();
                    if (listener != null) {
                        listener.onFunctionSelected(macro);
                    }
                }

            });
            adapter.notifyDataSetChanged();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizing runs here because the dialog window and the adapter both exist by now.
        updateDialogSize();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes height and placement when this callback runs on an orientation change, since
        // the row cap below depends on orientation.
        updateDialogSize();
    }

    private void updateDialogSize() {
        // On a phone in landscape at most this many rows set the list height; extra rows stay
        // reachable by scrolling the list.
        int maxLandscapeItems = 5;
        Dialog dialog = getDialog();

        if (dialog != null) {
            final Window window = dialog.getWindow();

            // Update the height of the ListView to fit the number of items it
            // shows. The number of items depends on what orientation the
            // activity is in.
            ListView menuList = listView;
            int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            // Obtain the adapter which holds the menu items
            ListAdapter adapter;
            // The adapter is null when onViewCreated found no current call; the window is still
            // positioned below.
            if ((adapter = menuList.getAdapter()) != null) {
                int dialogListItems = adapter.getCount();

                // Limit the number of items that show at one time if this is in
                // landscape mode on a small device
                if (!CallController.getInstance().isTablet()
                        && getActivity().getResources().getConfiguration().orientation 
                        == Configuration.ORIENTATION_LANDSCAPE
                        && dialogListItems > maxLandscapeItems) {
                    dialogListItems = maxLandscapeItems;
                }

                int totalHeight = 0;
                for (int i = 0; i < dialogListItems; i++) {
                    // Each row is inflated fresh, with no recycled view, and given layout params
                    // so measure() can run on a detached view; the UNSPECIFIED specs let it take
                    // its natural height.
                    View viewItem = adapter.getView(i, null, menuList);
                    viewItem.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                    viewItem.measure(unspecifiedSpec, unspecifiedSpec);

                    // Example: five rows of 48 px each add up to 240 px.
                    totalHeight += viewItem.getMeasuredHeight();
                }

                // Set the height of the list
                int dividerHeight = menuList.getDividerHeight();
                ViewGroup.LayoutParams layoutParams = menuList.getLayoutParams();
                // Adds one divider between each pair of rows; because the divider height is 0
                // here, the result equals the row sum, e.g. 240 px.
                layoutParams.height = totalHeight + (dividerHeight * (dialogListItems - 1));
                menuList.setLayoutParams(layoutParams);
                // requestLayout makes the new height take effect on the next layout pass.
                menuList.requestLayout();
            }

            // And update the dialog position and size
            WindowManager.LayoutParams params = window.getAttributes();

            // The activity behind the popup is not dimmed.
            params.dimAmount = 0.0f;

            View v = window.getDecorView();
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Fixed width of 250 dp converted to pixels for the screen density; height wraps the
            // list sized above.
            params.width = ContactUtils.dpToPx(getActivity(), 250.0);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // The popup always hugs the right edge; the LOC_TOP argument chooses the top or bottom
            // edge.
            if (locateAtTop) {
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
            } else {
                window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }

            // With TOP or BOTTOM gravity, y is the distance from that edge, so the offset moves
            // the popup inward from the chosen edge.
            params.y = locationOffset;
            window.setAttributes(params);
        }
    }
    /**
     * Sets a listener.
     * 
     * @param listener the listener to set
     */
    public void setListener(final CallActionListener listener) {
        // Replaces any earlier listener; passing null silences both clicks and dismissal.
        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Runs however the dialog closes, including a touch outside.
        super.onDismiss(dialog);
        if (listener != null) {
            // notify the listener that the menu was dismissed
            listener.onFunctionSelected(100);
        }
    }
}
