/*
 * Drives the in-call screen. It registers with the CallController singleton in onViewCreated,
 * turns that controller's call events into updates of the header texts, the IncallGrid buttons and
 * a call control fragment, and turns button taps into controller calls. Popups and the video,
 * security and call control fragments change through what/type messages posted to
 * callMessageHandler, which is paused in onPause and resumed in onResume. The call control is
 * found by tag in the manager that holds this fragment, and only when the parent implements
 * CallFragmentHost. AudioSourcesOpener and CallOverflowOpener fill the audioSourcesFragment and
 * overflowFragment fields, which this class clears on dismissal.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.CallActivityHost;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.activity.ParticipantsAdapter;
import com.belrito.android.common.activity.view.DialpadPopup;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.activity.view.PhoneNumberEditText;
import com.belrito.android.common.activity.view.WaitingCallView;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.invite.CallFunctionManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.PausableHandler;
import com.belrito.android.util.Theme;
import com.belrito.android.util.UriUtils;
import com.belrito.android.xsilibrary.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nz.co.spark.cloudphone.android.R;

public class CallFragment
    extends FocusFragment
    implements View.OnClickListener,
               PopupMenuFragment.MenuListener,
               CallControlFragment.CallControlListener,
               CallActionListener,
               DialpadPopup.DialpadListener,
               CallEventsListener
{
    protected final static String LOG_TAG = Logger.getTag(CallFragment.class);

    /**
     * Contract the parent fragment must implement before the call control can be shown, detached
     * or removed. Each method below checks getParentFragment() against it at the moment of use
     * rather than trusting a stored reference.
     */
    public interface CallFragmentHost
    {
        void setVideoCallActive(boolean isActive);
        boolean isVideoVisible();
        void refreshCallControls();
        void hideCallControls();
    }

    View                            voiceCallView;
    @SuppressWarnings("unused")
      private LinearLayout          waitingCallsLayout;
    @SuppressWarnings("unused")
      private TextView              debugText;
    /**
     * Header bar. For conference calls updateCallsUI makes it clickable so it opens the
     * participant list; otherwise it is disabled and has no listener.
     */
    private RelativeLayout          callBar;

    private TextView                displayNameText;
    private TextView                displayNumberText;
    private TextView                participantCountText;
    private TextView                statusText;
    private TextView                clockText;
    private ImageView               avatarImage;
    private ImageView               callQualityImage;
    private IncallGrid              controlsGrid;
    private RelativeLayout          chatLayout;
    private TextView                chatBadgeText;
    private ImageButton             overflowButton;
    private View                    hangupButton;

    private LinearLayout            callControlsLayout;
    private LinearLayout            transferControlsLayout;
    private View                    transferHangupButton;
    private Button                  transferCompleteButton;

    /**
     * Null until the first showDialpad on a phone that uses the in-app dialpad.
     * onConfigurationChanged sets it back to null, so the next popup is built for the new
     * configuration.
     */
    private DialpadPopup            dialpadPopup;

    /**
     * Last value seen by onHiddenChanged. onStart uses it to turn proximity handling on only while
     * the fragment is visible.
     */
    private boolean                 isHidden;

    /**
     * Set in onViewCreated only when the parent implements CallFragmentHost; with any other parent
     * it stays null.
     */
    CallFragmentHost                fragmentHost;

    /**
     * Singleton captured when the fragment is constructed. The CallEventsListener callbacks below
     * come from it once onViewCreated registers this fragment.
     */
    CallController                  callController = CallController.getInstance();

    /**
     * Each dialog field holds the currently open dialog, so a new dialog can dismiss its
     * predecessor first and dismissCallDialogs can close it.
     */
    private ButtonDialog            circuitSwitchDialog;
    private ButtonDialog            pendingDialog;
    private ButtonDialog            videoAcceptDialog;
    private ButtonDialog            transferDialog;

    /**
     * Extended {@linkplain PausableHandler} handler for whole CallFragment
     */
    private PausableHandler         callMessageHandler = new PausableHandler()
    {
        // Returning true for every message means no message type is exempt from PausableHandler's
        // queuing while paused, which is the window between onPause and onResume.
        @Override
        protected final boolean shouldQueue(Message msg)
        {
            return true;
        }

        // message types: 1 = show, 4 = remove, 16 = detach
        @Override
        protected final void processMessage(Message msg)
        {
            // Never changed, so the call control show branch reduces to
            // showCallControl(!isVideoVisible()). With video visible the control is shown without
            // a hide timer; otherwise it gets one.
            boolean controlOnScreen = true;
            Logger.e(LOG_TAG, "[call-fragment] processMessage() type " + msg.arg1 + " what " + msg.what);
            // arg1 carries the action and what carries the target, exactly as postFragmentMessage
            // packs them.
            int type = msg.arg1;
            switch (msg.what)
            {
                // Messages with an unknown target are dropped without logging anything further.
                default:
                    return;
                case 16: // video call fragment
                {
                    // For the video fragment only the show and remove actions are acted on; any
                    // other type is ignored.
                    if (1 == type)
                    {
                        Logger.e(LOG_TAG, "[call-fragment] showVideoCallFragment()");
                        runOnUiThreadIfAttached(new ShowVideoCallOpener(CallFragment.this));
                    }
                    else if (4 == type)
                    {
                        Logger.e(LOG_TAG, "[call-fragment] removeVideoCallFragment()");
                        runOnUiThreadIfAttached(new RemoveVideoCallOpener(CallFragment.this));
                    }
                    break;
                }
                case 32: // security fragment
                {
                    // The security target ignores arg1 (callEstablished posts it with 0). It calls
                    // updateSecurityControls directly rather than through runOnUiThreadIfAttached.
                    updateSecurityControls();
                    break;
                }
                case 4: // audio sources
                {
                    // Show opens the popup through AudioSourcesOpener. Remove goes to
                    // removeAudioSourcesFragment, which wraps its own UI work, so no runnable is
                    // created here.
                    if (1 == type)
                    {
                        Logger.e(LOG_TAG, "[call-fragment] showAudioSourcesFragment()");
                        runOnUiThreadIfAttached(new AudioSourcesOpener(CallFragment.this));
                    }
                    else if (4 == type)
                    {
                        removeAudioSourcesFragment();
                    }
                    break;
                }
                case 8: // overflow
                {
                    // Show builds the overflow through CallOverflowOpener, which does nothing if a
                    // menu already exists. Remove dismisses it and clears the field.
                    if (1 == type)
                    {
                        Logger.e(LOG_TAG, "[call-fragment] showCallOverflow()");
                        runOnUiThreadIfAttached(new CallOverflowOpener(CallFragment.this));
                    }
                    else if (4 == type)
                    {
                        removeCallOverflow();
                    }
                    break;
                }
                case 1: // call control
                {
                    // The call control target takes three actions. Detach keeps the fragment for
                    // later reattaching, remove drops it from the fragment manager, and show adds,
                    // reattaches or refreshes it.
                    if (16 == type)
                    {
                        detachCallControl();
                    }
                    else if (4 == type)
                    {
                        removeCallControl();
                    }
                    else if (1 == type)
                    {
                        showCallControl(isVideoVisible() ? false : controlOnScreen);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Adds the video call fragment once if it does not exist yet
     * 
     * At first use, THE VIDEO FRAGMENT SHOULD BE ADDED ONCE TO VIEW HIERARCHY
     * WITH ONLY ONE TRANSACTION
     */
    final void ensureVideoFragment()
    {
        // Uses the child manager, so the video fragment belongs to this fragment and
        // getVideoFragment finds it under the same tag.
        final FragmentManager fm = this.getChildFragmentManager();
        final VideoCallFragment _existingVideoFragment = getVideoFragment();
        // Nothing is added when the tag is already registered, for example when a child fragment
        // was restored with this one. This keeps it to a single video fragment.
        if (_existingVideoFragment == null)
        {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.callFragmentContainer, new VideoCallFragment(), "VIDEO_CALL_FRAGMENT");
            ft.commit();
            try
            {
                // Executing now makes the new fragment findable by tag straight away for the
                // getVideoFragment calls that follow. Any exception raised while executing is
                // caught and ignored.
                fm.executePendingTransactions();
            }
            catch (final Exception e)
            {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Logger.e(LOG_TAG, "[call-fragment] onConfigurationChanged()# " + newConfig.orientation);
        // Only the dialpad popup is rebuilt on a configuration change. If it was showing, the
        // digits typed so far are carried into the new popup.
        if (dialpadPopup != null)
        {
            if (dialpadPopup.isShowing())
            {
                // Read before dismiss, so the partial input survives the rebuild.
                String digits = dialpadPopup.getDigits();
                dialpadPopup.dismiss();
                // Must be cleared before showDialpad, which would otherwise reuse this popup and
                // not build a new one.
                dialpadPopup = null;
                showDialpad(digits);
            }
            else
            {
                // A later showDialpad then creates a new popup for the new configuration.
                dialpadPopup = null;
            }
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden)
    {
        Logger.e(LOG_TAG, "[proximity] CallFragment::onHiddenChanged::handleProximity(" + !hidden + ")");
        // Stored before the proximity call so that onStart can repeat the same decision later.
        isHidden = hidden;
        // Proximity handling is on while visible and off while hidden.
        callController.handleProximity(!hidden);
        final VideoCallFragment videoCallFragment = getVideoFragment();
        if (videoCallFragment != null)
        {
            // The video fragment is a child, so it is told about this fragment's visibility
            // explicitly.
            videoCallFragment.onHiddenChanged(hidden);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause()
    {
        Logger.e(LOG_TAG, "[call-fragment] onPause");

        // main
        removeAudioSourcesFragment();
        // Both popups are closed by direct calls rather than handler messages, so the pause of the
        // handler that follows does not hold the closing back.
        removeCallOverflow();

        // handler
        this.callMessageHandler.pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Logger.e(LOG_TAG, "[call-fragment] onResume");
        super.onResume();
        // On tablets with visible video and an active call, the call control is shown without a
        // hide timer as soon as the fragment comes back.
        if (callController.isTablet() && isVideoVisible() && getActiveCall() != null)
        {
            showCallControl(false);
        }
        // Resumed last, so messages held while paused are handled after the call control request
        // above.
        this.callMessageHandler.resume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.e(LOG_TAG, "[call-fragment] onCreate hash: " + this.hashCode());
        // Runs before any view exists. ensureVideoFragment adds the video fragment only when its
        // tag is not yet present.
        ensureVideoFragment();
    }

    @Override
    public void onDetach()
    {
        // Balances setCallEventsListener(this) in onViewCreated, so the controller stops calling
        // into a detached fragment.
        callController.removeCallEventsListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.call, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle args)
    {
        super.onViewCreated(v, args);

        Logger.e(LOG_TAG, "[call-fragment] onViewCreated()#started");

        if (this.getParentFragment() instanceof CallFragmentHost)
        {
            fragmentHost = (CallFragmentHost) this.getParentFragment();
        }

        voiceCallView = v.findViewById(R.id.ll_voice_call_id);
        waitingCallsLayout = (LinearLayout) v.findViewById(R.id.waiting_calls_layout);
        debugText = (TextView) v.findViewById(R.id.debug_txt);
        callBar = (RelativeLayout) v.findViewById(R.id.call_bar);
        // The bar background comes from Theme for the current context rather than from the layout.
        callBar.setBackground(Theme.getBarBackground(getContext()));

        displayNameText = (TextView) v.findViewById(R.id.tv_call_displayname);
        displayNumberText = (TextView) v.findViewById(R.id.tv_call_displaymobile);
        participantCountText = (TextView) v.findViewById(R.id.participant_count);

        statusText = (TextView) v.findViewById(R.id.tv_call_status);
        clockText = (TextView) v.findViewById(R.id.tv_call_clock);

        avatarImage = (ImageView) v.findViewById(R.id.icon_avatar);
        callQualityImage = (ImageView) v.findViewById(R.id.call_quality);

        controlsGrid = (IncallGrid) v.findViewById(R.id.gridControls);
        // The grid is filled from the function manager first. The checks further down then take
        // away buttons that the configuration does not allow.
        controlsGrid.populate(CallFunctionManager.getInstance());
        // Grid button presses reach onFunctionSelected through this listener.
        controlsGrid.setFunctionEventListener(this);

        callControlsLayout = (LinearLayout) v.findViewById(R.id.callControls);

        final View leftMargin = v.findViewById(R.id.leftMargin);
        final View rightMargin = v.findViewById(R.id.rightMargin);
        final View paddingMobile = v.findViewById(R.id.paddingMobile);

        // Tablets show the side margins, while phones use the mobile padding instead.
        if (callController.isTablet())
        {
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            paddingMobile.setVisibility(View.GONE);
        }
        else
        {
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            paddingMobile.setVisibility(View.VISIBLE);
        }

        chatLayout = (RelativeLayout) v.findViewById(R.id.chat_layout);

        // The view tags are function ids that onClick passes to onFunctionSelected: 18 chat, 13
        // overflow, 14 hang up, 9 transfer. Both hang-up buttons share id 14.
        chatLayout.setTag(18);
        // Content descriptions give these buttons spoken labels. updateMessageCount later rewrites
        // the chat label to include the unread count.
        chatLayout.setContentDescription(getString(R.string.accessibility_chatlist));
        chatBadgeText = (TextView) v.findViewById(R.id.badge);

        overflowButton = (ImageButton) v.findViewById(R.id.callOverflow);
        overflowButton.setTag(13);
        overflowButton.setContentDescription(getString(R.string.accessibility_moreoptions));

        transferControlsLayout = (LinearLayout) v.findViewById(R.id.transferCallControls);
        hangupButton = v.findViewById(R.id.btn_call_hangup);
        hangupButton.setTag(14);
        hangupButton.setContentDescription(getString(R.string.accessibility_endcall));
        transferHangupButton = v.findViewById(R.id.btn_transfer_hangup);
        transferHangupButton.setTag(14);
        transferHangupButton.setContentDescription(getString(R.string.accessibility_endcall));
        transferCompleteButton = (Button) v.findViewById(R.id.btn_transfer_complete);
        transferCompleteButton.setTag(9);

        // Every button shares this fragment as its click listener; onClick tells them apart by
        // their tags.
        chatLayout.setOnClickListener(this);
        overflowButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);
        transferHangupButton.setOnClickListener(this);
        transferCompleteButton.setOnClickListener(this);

        // Chat is hidden on tablets and when the chat function is off. INVISIBLE keeps its space
        // in the layout.
        if (callController.isTablet() || !callController.hasFunctionChat())
        {
            chatLayout.setVisibility(View.INVISIBLE);
        }

        // Grid button ids used below are 3 add video, 5 new call, 9 transfer and 10 conference,
        // matching the cases in onFunctionSelected.
        if (!callController.isVideoEnabled())
        {
            controlsGrid.removeButton(3);
        }

        // Order matters. This branch adds or removes buttons 5 and 9 first, and the checks after
        // it can only remove them again. For example, with no transfer-talk-first calls but a
        // background call, button 5 is added here and then removed two checks later.
        if (callController.hasTransferTalkFirstCalls())
        {
            // hide new call and transfer buttons
            controlsGrid.removeButton(5);
            controlsGrid.removeButton(9);
            callControlsLayout.setVisibility(View.GONE);
            transferControlsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // show new call and transfer buttons
            controlsGrid.addButton(5);
            controlsGrid.addButton(9);
            callControlsLayout.setVisibility(View.VISIBLE);
            transferControlsLayout.setVisibility(View.GONE);
        }
        
        if (callController.hasBackgroundCalls())
        {
            controlsGrid.removeButton(5);
        }

        if (!callController.isTransferEnabled())
        {
            controlsGrid.removeButton(9);
        }

        if (!callController.isConferenceEnabled())
        {
            controlsGrid.removeButton(10);
        }

        // The overflow button is visible only when hasCallFunctions finds something to put in it.
        // refreshCallFunctions repeats this check whenever functions change.
        if (!hasCallFunctions())
        {
            overflowButton.setVisibility(View.INVISIBLE);
        }

        // On the first run this adds the security fragment hidden; a later call shows it.
        updateSecurityControls();
        // Fills the chat badge and its spoken label with the current unread count.
        updateMessageCount();
        
        // Registered before startCall so that events caused by starting the call reach this
        // fragment.
        callController.setCallEventsListener(this);
        
        // The grid is laid out once, after all the add and remove calls above.
        controlsGrid.layoutButtons();

        final Intent i = getActivity().getIntent();
        // A missing extra gives -1, which is handed to startCall unchanged.
        final int callIndex = i.getIntExtra("EXTRA_CALL_ID", -1);
        callController.startCall(callIndex);
        
        Logger.e(LOG_TAG, "[call-fragment] onViewCreated()#finished");
    }

    @Override
    public void onStart()
    {
        Logger.e(LOG_TAG, "[call-fragment] onStart()");
        
        super.onStart();
        // Proximity is turned on only when the fragment was not hidden at the last
        // onHiddenChanged.
        if (!isHidden)
        {
            Logger.e(LOG_TAG, "[proximity] CallFragment::onStart::handleProximity(true)");
            callController.handleProximity(true);
        }
    }

    @Override
    public void onStop()
    {
        Logger.e(LOG_TAG, "[call-fragment] onStop()");

        // main
        removeAudioSourcesFragment();
        // Closes the popups again on stop. Unlike onPause, the handler is left as it is here.
        removeCallOverflow();

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Logger.e(LOG_TAG, "[call-fragment] onDestroy()");
        Logger.e(LOG_TAG, "[proximity] CallFragment::onDestroy::handleProximity(false)");
        // Proximity handling is switched off when the fragment is destroyed, whatever isHidden
        // holds.
        callController.handleProximity(false);
        super.onDestroy();
    }

    // security
    private void updateSecurityControls()
    {
        Logger.e(LOG_TAG, "[call-fragment] updateSecurityControls()");
        // With security off in both the UC configuration and the classification manager, the
        // controller is told so and no fragment is touched.
        if (!callController.getUCConfiguration().isSecurityEnabled()
                && !callController.getSecurityClassificationManager().isSecurityEnabled())
        {
            callController.updateCallSecurity(false);
            return;
        }
        // Child fragment transactions need an attached activity. Without one nothing changes, and
        // updateCallSecurity is not called either.
        if (this.getActivity() != null && !this.isDetached())
        {
            final FragmentManager fm = this.getChildFragmentManager();
            Fragment securityFragmentPending = fm.findFragmentByTag("INCALL_SECURITY_FRAGMENT");
            // The fragment moves through three states on successive calls. It is first added
            // hidden, then shown, then hidden again once neither a current nor a background call
            // is left. For example, onViewCreated adds it hidden and the security message posted
            // by callEstablished shows it.
            if (securityFragmentPending == null)
            {
                securityFragmentPending = new IncallSecurityFragment();
                final FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.incallSecurityFragmentContainer,
                    securityFragmentPending,
                    "INCALL_SECURITY_FRAGMENT");
                ft.hide(securityFragmentPending);
                ft.commit();
            }
            else if (securityFragmentPending.isHidden())
            {
                fm.beginTransaction().show(securityFragmentPending).commit();
            }
            else if (callController.getCurrentCall() == null && !callController.hasBackgroundCalls()) {
                fm.beginTransaction().hide(securityFragmentPending).commit();
            }
            // Reached on every branch inside the attached check, including the branch that hides
            // the fragment.
            callController.updateCallSecurity(true);
        }
    }

    private boolean hasCallFunctions()
    {
        // Returns true when circuit switch or call park is enabled, even without a current call.
        // Otherwise it depends on the overflow list for the device and call type: the tablet list
        // on tablets, and the video or voice list on phones. With no current call, only the
        // general functions count.
        boolean hasCallOverflowFunctions = false;
        final boolean hasGeneralCallFunctions = callController.isCircuitSwitchEnabled()
                || callController.isCallParkEnabled();
        final Call currentCall = callController.getCurrentCall();
        if (currentCall != null)
        {
            if (callController.isTablet())
            {
                hasCallOverflowFunctions = !CallFunctionManager.getInstance().getTabletOverflowFunctions().isEmpty();
            }
            else
            {
                if (!currentCall.isVideo())
                {
                    hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVoiceOverflowFunctions().isEmpty();
                }
                else
                {
                    hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVideoOverflowFunctions().isEmpty();
                }
            }
        }
        return hasCallOverflowFunctions || hasGeneralCallFunctions;
    }

    /**
     * Closes the overflow menu every time, and the dialpad only when shouldDismiss is true. A
     * dismissed dialpad popup is kept so that showDialpad can show it again.
     */
    private void dismissPopupWindows(final boolean shouldDismiss)
    {
        // The overflow menu is closed by posting a handler message, not by a direct call, so it is
        // handled in message order.
        Logger.e(LOG_TAG, "[call-fragment] dismissPopupWindows()");

        // overflow
        sendRemoveOverflowMenu();

        // dialpad
        if (shouldDismiss)
        {
            // With an external dialpad the dialpad tab is hidden instead; the popup field is not
            // touched in that case.
            if (callController.useExternalDialpadImpementationForPhone())
            {
                callController.hideDialpadTab();
            }
            else
            {
                if (dialpadPopup != null && dialpadPopup.isShowing())
                {
                    dialpadPopup.dismiss();
                }
            }
        }
    }

    private void showDialpad(String digits)
    {
        Logger.e(LOG_TAG, "[call-fragment] showDialpad()");
        // Only phones using the in-app dialpad get the popup. Tablets and phones with an external
        // dialpad switch to the dialpad tab, and digits is then ignored.
        if (!callController.isTablet() && !callController.useExternalDialpadImpementationForPhone())
        {
            // An existing popup is shown again with the new digits, and update() lets the
            // PopupWindow apply its current state.
            if (dialpadPopup != null) {
                dialpadPopup.showAt(digits);
                dialpadPopup.update();
            } else {
                Activity activity = getActivity();
                // Building a popup needs the activity window. Without it nothing is shown and
                // dialpadPopup stays null.
                if (activity != null && !this.isDetached())
                {
                    // The popup is anchored to the decor view, and this fragment receives each key
                    // press through onDigit.
                    dialpadPopup = new DialpadPopup(activity, activity.getWindow().getDecorView(), this);
                    // The dismiss listener clears the dialpad button's selected state however the
                    // popup closes.
                    dialpadPopup.setOnDismissListener(popupDismissListener);
                    dialpadPopup.showAt(digits);
                }
            }
        }
        else
        {
            callController.showDialpadTab();
        }
    }

    @Override
    public void onClick(View v)
    {
        Logger.e(LOG_TAG, "[call-fragment] onClick() " + v);
        Object tag = v.getTag();
        // Views without an Integer tag are ignored.
        if (tag != null && tag instanceof Integer)
        {
            final int function = (Integer) tag;
            // Only the four ids set in onViewCreated are forwarded to onFunctionSelected; any
            // other integer tag does nothing.
            switch (function)
            {
                case 14: // hangup
                case 13: // overflow
                case 9: // transfer
                case 18: // chat
                    onFunctionSelected(function);
                    break;
            }
        }
    }

    @Override
    public final void onDigit(char digit)
    {
        // Each key pressed in the dialpad popup is sent straight away as one DTMF tone.
        callController.sendDTMF(digit);
    }

    /**
     * @param enabled
     *            Is button enabled
     * @param stringId
     *            Title resource of the hold button, only applied when positive
     * @param selected
     *            Is button on
     */
    private void updateHoldUiControls(boolean enabled, int stringId, boolean selected)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateHoldUiControls() enabledFlag="
                + enabled + " selectedFlag=" + selected + " textId=" + stringId);

        // Handover overrides the caller: during it the hold button is disabled, whatever enabled
        // was passed.
        if (enabled && !callController.isInHandover())
            enabled = true;
        else
            enabled = false;

        // Read once and used for both the call control and the grid.
        final Call currentCall = callController.getCurrentCall();

        VideoCallFragment videoCallFragment = getVideoFragment();
        if (videoCallFragment != null)
        {
            // The video fragment gets the same enabled and selected state, without the test call
            // rule applied below.
            videoCallFragment.updateHoldStatus(enabled, selected);
        }

        CallControlFragment callControlFragment = getCallControl();
        if (callControlFragment != null)
        {
            // The selected state is applied even when the button ends up disabled, so a remotely
            // held call shows as held but cannot be toggled.
            callControlFragment.setHoldSelected(selected);
            // if the current call is testcall, the hold button stays disabled
            if (currentCall == null || !currentCall.isTestCall())
            {
                callControlFragment.setHoldEnabled(enabled);
            }
            else
            {
                callControlFragment.setHoldEnabled(false);
            }
        }

        // The grid hold button needs a current, non-test call in addition to the enabled flag.
        // With no current call it stays disabled.
        controlsGrid.setButtonSelected(1, selected);
        controlsGrid.setButtonEnabled(1,
                enabled && currentCall != null && !currentCall.isTestCall());

        // set text depending on the next operation
        if (stringId > 0)
        {
            // Callers pass -1 or 0 to keep the present title, as the add video, end and handover
            // paths do.
            controlsGrid.setButtonTitle(1, stringId);
        }
    }

    // Management

    final VideoCallFragment getVideoFragment()
    {
        // Any exception from the lookup or the cast is caught and yields null, the same result as
        // having no video fragment.
        VideoCallFragment _videoCallFragment = null;
        try
        {
            final FragmentManager fm = this.getChildFragmentManager();
            _videoCallFragment = (VideoCallFragment) fm.findFragmentByTag("VIDEO_CALL_FRAGMENT");
        }
        catch (Exception e)
        {
            
        }
        return _videoCallFragment;
    }

    @Override
    public final void onMenuCommand(int command)
    {
        // Only commands 0 and 1 are handled and all others are ignored. Hiding video detaches the
        // call control through the handler rather than removing it.
        switch (command)
        {
            case 0: { // hide video
                sendDetachCallControl();
                break;
            }
            case 1: // swap camera
            {
                callController.swapCamera();
                break;
            }
        }
    }

    @Override
    public final void onBackgroundCallSelected(View callTag)
    {
        // The view's tag must hold a call id as an Integer. That id is resolved through the
        // controller and the call is swapped to the foreground.
        if (callTag != null)
        {
            final Call c = callController.getCall((Integer) callTag.getTag());
            callController.swapCalls(c);
        }
    }

    final CallControlFragment getCallControl()
    {
        // Searches the manager that holds this fragment, not the child manager, because
        // showCallControl adds the control through that same manager.
        CallControlFragment result = null;
        final FragmentManager fm = this.getFragmentManager();
        // Without a CallFragmentHost parent this returns null, and callers then skip their call
        // control updates.
        if (this.getParentFragment() instanceof CallFragmentHost && fm != null)
        {
            final Fragment fragment = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
            if (fragment != null)
            {
                result = (CallControlFragment) fragment;
            }
        }
        return result;
    }

    @Override
    public final void onCallControlCommand(final int audioSourceIdentifier)
    {
        Logger.e(LOG_TAG, "[call-fragment] onAudioSourceSelected() " + audioSourceIdentifier);
        // With no current call the selection is ignored entirely, including the audio source UI
        // refresh.
        Call currentCall = callController.getCurrentCall();

        if (currentCall != null)
        {
            // force remove audiosources menu
            sendRemoveAudioSourcesFragment();

            // For a video call whose video is not on screen, the call control is shown with a hide
            // timer.
            if (currentCall.isVideo())
            {
                if (!isVideoVisible())
                {
                    showCallControl(true);
                }
            }

            switch (audioSourceIdentifier)
            {
                case 0: // loudspeaker
                    this.callController.audioThroughSpeaker();
                    break;
                case 1: // handset
                    this.callController.audioThroughHandset();
                    break;
                case 2: // bluetooth
                    this.callController.audioThroughBluetooth();
                    break;
                case 3:
                    // When the menu is closed without a choice, a video call gets its call control
                    // shown again through the handler; an audio call only has its audio UI
                    // refreshed.
                    if (currentCall.isVideo())
                    {
                        sendShowCallControl();
                    }
                    break;
                default:
                    break;
            }
            // update audio source button to reflect new source
            updateAudioSourceUI();
        }
    }

    /**
     * On tablets, shows the call control for accepted video calls and
     * detaches it otherwise
     */
    public final void updateCallControlForTablet()
    {
        if (callController.isTablet())
        {
            final Call activeCall = getActiveCall();
            if (activeCall != null)
            {
                // A video call in early media also counts here, so it gets the control before it
                // is fully accepted.
                if (activeCall.isVideo() && activeCall.isAcceptedOrEarlyMedia())
                {
                    showCallControl(true);
                }
                else
                {
                    detachCallControl();
                }
            }
        }
    }

    /**
     * If there is an active call, shows the call control on tablets and
     * detaches it on phones
     */
    public final void refreshCallControlVisibility()
    {
        // Acts only when getActiveCall finds a call, either the current one or the one named by
        // EXTRA_CALL_ID.
        final Call activeCall = getActiveCall();
        if (activeCall != null)
        {
            if (callController.isTablet())
                showCallControl(false);
            else
                detachCallControl();
        }
    }

    /**
     * Show call control with timeout hide
     */
    public final void showCallControlWithTimer()
    {
        showCallControl(true);
    }

    public final void updateCallControlVisibility()
    {
        Logger.e(LOG_TAG, "[call-fragment] updateCallControlVisibility() ");
        // Works as a toggle: an absent or detached control is shown, while an attached one is
        // detached.
        final CallControlFragment callControl = this.getCallControl();
        if (callControl == null || callControl.isDetached())
        {
            final Call call = getActiveCall();
            if (call != null)
            {
                // A call that is neither accepted nor in early media gets no control, but the host
                // is still asked to refresh its controls.
                if (call.isAcceptedOrEarlyMedia())
                {
                    // The hide timer is used only when video is not visible. With video on screen
                    // this becomes showCallControl(false), which keeps the control up.
                    showCallControl(!isVideoVisible());
                }
            }
            if (this.getParentFragment() instanceof CallFragmentHost)
            {
                ((CallFragmentHost) this.getParentFragment()).refreshCallControls();
            }
        }
        else
        {
            detachCallControl();
        }
    }

    /**
     * Shows the call control, optionally with a hide timer
     */
    private void showCallControl(final boolean hasHideTimer)
    {
        Logger.e(LOG_TAG, "[call-fragment] showCallControl() ");
        final Call call = callController.getCurrentCall();
        // Nothing happens without a CallFragmentHost parent, or when the current call is neither
        // accepted nor in early media. Unlike getActiveCall, there is no EXTRA_CALL_ID fallback
        // here.
        if (this.getParentFragment() instanceof CallFragmentHost)
        {
            if (call != null && call.isAcceptedOrEarlyMedia())
            {
                // The fragment work is deferred, and the parent is checked again inside the
                // runnable before the host is used.
                runOnUiThreadIfAttached(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Logger.e(LOG_TAG, "[call-fragment] showCallControl() on UI");
                        // The host learns whether the call is video before the control is added or
                        // updated.
                        if (CallFragment.this.getParentFragment() instanceof CallFragmentHost)
                        {
                            ((CallFragmentHost) CallFragment.this.getParentFragment()).setVideoCallActive(call
                                .isVideo());
                        }
                        final FragmentManager fm = CallFragment.this.getFragmentManager();
                        if (fm != null)
                        {
                            CallControlFragment callControl = CallFragment.this.getCallControl();
                            // Three paths follow. A missing control is created, a detached one is
                            // reattached with refreshed arguments, and an attached one has its
                            // arguments rewritten and its state and views refreshed.
                            if (callControl == null)
                            {
                                final FragmentTransaction ft = fm.beginTransaction();
                                // Phones get CallControlPhoneFragment and tablets get
                                // CallControlTabletFragment. Their shared type lets getCallControl
                                // serve both.
                                if (!CallFragment.this.callController.isTablet())
                                {
                                    callControl = new CallControlPhoneFragment();
                                }
                                else
                                {
                                    callControl = new CallControlTabletFragment();
                                }
                                // The arguments snapshot the call and audio state at this moment.
                                // The same keys are rewritten in the other two branches, so a
                                // reused control receives the same fresh snapshot.
                                final Bundle args = new Bundle();
                                args.putBoolean("isOnHold",
                                    call.isOnHold());
                                args.putBoolean("isRemoteHold",
                                    call.isRemoteHold());
                                args.putBoolean("isMuted", call.isMuted());
                                args.putBoolean("isSpeakerOn",
                                    CallFragment.this.callController
                                            .getSpeakerOn());
                                args.putBoolean("hasBluetooth",
                                    CallFragment.this.callController.isBluetoothDeviceAvailable());
                                args.putBoolean("isBluetooth",
                                    CallFragment.this.callController.isAudioThroughBluetooth());
                                args.putBoolean("hasTransferTalkFirst",
                                    CallFragment.this.callController.hasTransferTalkFirstCalls());
                                args.putBoolean("isTestCall",
                                    call.isTestCall());
                                args.putBoolean("isEarlyMEdia",
                                    call.isEarlyMedia());
                                args.putBoolean("EXTRA_CAN_ADD_VIDEO",
                                        callController.canAddVideo());
                                args.putBoolean("EXTRA_HAS_CALL_SECURITY",
                                        callController.hasCallSecurity());
                                // The chat count is passed only on phones, matching onViewCreated,
                                // which hides the chat button on tablets.
                                if (!callController.isTablet())
                                {
                                    args.putInt("EXTRA_CHAT_MESSAGE_COUNT",
                                        CallFragment.this.callController.getMessageCount());
                                }
                                // True only when the device reports more than one camera. This
                                // flag is set only when the control is first created.
                                args.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA", Camera.getNumberOfCameras() > 1);
                                callControl.setArguments(args);
                                callControl.setHasHideTimer(hasHideTimer);
                                // Both listener setters point back to this fragment, so the
                                // control's callbacks arrive in this fragment's CallActionListener
                                // and CallControlListener methods.
                                callControl.setCallActionListener((CallActionListener) CallFragment.this);
                                callControl.setCallControlListener((CallControlFragment.CallControlListener) CallFragment.this);
                                int containerId = -1;
                                if (CallFragment.this.getParentFragment() instanceof CallFragmentHost)
                                {
                                    containerId = R.id.callControlParentFragmentContainer;
                                }
                                // Tag "CALL_CONTROL_FRAGMENT" is what getCallControl,
                                // removeCallControl and detachCallControl look up.
                                ft.add(containerId, callControl, "CALL_CONTROL_FRAGMENT");
                                ft.commit();
                                // Executed at once so the new control can be found by tag further
                                // down, where getCallControl is used again for the background
                                // call.
                                fm.executePendingTransactions();
                            }
                            else if (callControl.isDetached())
                            {
                                final FragmentTransaction ft = fm.beginTransaction();
                                // A detached fragment keeps its arguments bundle, which is edited
                                // in place here before the fragment is reattached.
                                final Bundle args = callControl.getArguments();
                                args.putBoolean("isOnHold",
                                    call.isOnHold());
                                args.putBoolean("isRemoteHold",
                                    call.isRemoteHold());
                                args.putBoolean("isMuted", call.isMuted());
                                args.putBoolean("isSpeakerOn",
                                    CallFragment.this.callController.getSpeakerOn());
                                args.putBoolean("hasBluetooth",
                                    CallFragment.this.callController.isBluetoothDeviceAvailable());
                                args.putBoolean("isBluetooth",
                                    CallFragment.this.callController.isAudioThroughBluetooth());
                                args.putBoolean("hasTransferTalkFirst",
                                    CallFragment.this.callController.hasTransferTalkFirstCalls());
                                args.putBoolean("isTestCall",
                                    call.isTestCall());
                                args.putBoolean("isEarlyMEdia",
                                    call.isEarlyMedia());
                                args.putBoolean("EXTRA_CAN_ADD_VIDEO",
                                        callController.canAddVideo());
                                args.putBoolean("EXTRA_HAS_CALL_SECURITY",
                                        callController.hasCallSecurity());
                                if (!callController.isTablet())
                                {
                                    args.putInt("EXTRA_CHAT_MESSAGE_COUNT",
                                        CallFragment.this.callController.getMessageCount());
                                }
                                callControl.setHasHideTimer(hasHideTimer);
                                callControl.setCallActionListener((CallActionListener) CallFragment.this);
                                callControl.setCallControlListener((CallControlFragment.CallControlListener) CallFragment.this);
                                // Reattaching brings the control back on screen with the listeners
                                // and hide timer that were set just before.
                                ft.attach(callControl).commit();
                            }
                            else
                            {
                                // Already attached: the bundle is edited in place, and
                                // refreshState and refreshViews are called on the control
                                // afterwards.
                                final Bundle args = callControl.getArguments();
                                args.putBoolean("isOnHold",
                                    call.isOnHold());
                                args.putBoolean("isRemoteHold",
                                    call.isRemoteHold());
                                args.putBoolean("isMuted",
                                    call.isMuted());
                                args.putBoolean("isSpeakerOn",
                                    CallFragment.this.callController.getSpeakerOn());
                                args.putBoolean("hasBluetooth",
                                    CallFragment.this.callController.isBluetoothDeviceAvailable());
                                args.putBoolean("isBluetooth",
                                    CallFragment.this.callController.isAudioThroughBluetooth());
                                args.putBoolean("hasTransferTalkFirst",
                                    CallFragment.this.callController.hasTransferTalkFirstCalls());
                                args.putBoolean("isTestCall",
                                    call.isTestCall());
                                args.putBoolean("isEarlyMEdia",
                                    call.isEarlyMedia());
                                args.putBoolean("EXTRA_CAN_ADD_VIDEO",
                                        callController.canAddVideo());
                                args.putBoolean("EXTRA_HAS_CALL_SECURITY",
                                        callController.hasCallSecurity());
                                if (!callController.isTablet())
                                {
                                    args.putInt("EXTRA_CHAT_MESSAGE_COUNT",
                                        CallFragment.this.callController.getMessageCount());
                                }
                                callControl.setHasHideTimer(hasHideTimer);
                                callControl.refreshState();
                                callControl.refreshViews();
                            }

                            // Video controls show only for a video call whose video is not on
                            // screen. An audio call, or a video call with visible video, gives
                            // false.
                            callControl.setVideoControlsVisible((call.isVideo() && !isVideoVisible()) ? true : false);

                            // update view
                            if (!callController.isTablet())
                            {
                                Logger.e(LOG_TAG, "[call-fragment] updateVideoBackgroundCalls()");
                                // On phones the control also gets the controller's current
                                // background call, after the add, attach or refresh above.
                                final CallControlFragment backgroundCallFragment = CallFragment.this
                                        .getCallControl();
                                if (backgroundCallFragment != null
                                        && backgroundCallFragment instanceof CallControlPhoneFragment)
                                {
                                    ((CallControlPhoneFragment) backgroundCallFragment).setBackgroundCall(CallFragment.this.callController
                                            .getBackgroundCall());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Whether video is currently visible on screen
     * 
     * @return True if video is visible
     */
    private boolean isVideoVisible()
    {
        // Video counts as visible only when a CallFragmentHost parent reports it; with any other
        // parent this returns false.
        boolean result = false;
        if (this.getParentFragment() instanceof CallFragmentHost)
        {
            result = ((CallFragmentHost) this.getParentFragment()).isVideoVisible();
        }
        return result;
    }

    /**
     * Removes the call control fragment
     */
    public final void removeCallControl()
    {
        Logger.e(LOG_TAG, "[call-fragment] removeCallControl() ");
        if (this.getParentFragment() instanceof CallFragmentHost)
        {
            runOnUiThreadIfAttached(new Runnable()
            {
                @Override
                public final void run()
                {
                    final FragmentManager fm = CallFragment.this.getFragmentManager();
                    if (fm != null)
                    {
                        final Fragment callControlFragment = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
                        if (callControlFragment != null)
                        {
                            // commitAllowingStateLoss lets the removal go through even after the
                            // activity has saved its state.
                            fm.beginTransaction().remove(callControlFragment).commitAllowingStateLoss();

                        }
                    }
                }
            });
        }
    }

    /**
     * Detaches the call control fragment
     */
    private void detachCallControl()
    {
        Logger.e(LOG_TAG, "[call-fragment] detachCallControl() ");
        if (this.getParentFragment() instanceof CallFragmentHost)
        {
            runOnUiThreadIfAttached(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The host hides its controls even in the case below where the fragment itself
                    // stays attached.
                    if (CallFragment.this.getParentFragment() instanceof CallFragmentHost)
                    {
                        ((CallFragmentHost) CallFragment.this.getParentFragment()).hideCallControls();
                    }
                    final FragmentManager fm = CallFragment.this.getFragmentManager();
                    if (fm != null)
                    {
                        final Call activeCall = CallFragment.this.getActiveCall();
                        // The fragment stays attached only on a tablet with an active call and
                        // visible video; every other case detaches it. A phone therefore detaches
                        // each time, while a tablet showing video keeps the control.
                        if (activeCall == null || !CallFragment.this.callController.isTablet()
                            || !CallFragment.this.isVideoVisible())
                        {
                            final Fragment callControlFragment = fm
                                    .findFragmentByTag("CALL_CONTROL_FRAGMENT");
                            // An already detached control is left alone, so repeated detach
                            // messages commit nothing.
                            if (callControlFragment != null && !(callControlFragment.isDetached()))
                            {
                                fm.beginTransaction().detach(callControlFragment).commit();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Return the foreground (active) call if any, otherwise the call whose id
     * was passed to the activity
     * 
     * @return The call object if it exist
     */
    private Call getActiveCall()
    {
        // The intent fallback is skipped while the activity is finishing, so the result can be
        // null then even when the intent names a call.
        Call currentCall = callController.getCurrentCall();
        if (currentCall == null)
        {
            Activity activity = this.getActivity();
            if (activity != null && !activity.isFinishing())
            {
                Intent i = activity.getIntent();
                int callId = i.getIntExtra("EXTRA_CALL_ID", -1);
                currentCall = callController.getCall(callId);
            }
        }
        return currentCall;
    }

    @Override
    public final void onFunctionSelected(final int function)
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallFunctionEvent() " + function);
        final Call currentCall = callController.getCurrentCall();
        final Activity activity = this.getActivity();
        // Every function needs a current call, an activity and an attached fragment. Otherwise the
        // selection is dropped without closing any popup.
        if (currentCall != null && activity != null && !this.isDetached())
        {
            // Both popups are asked to close through handler messages before the function itself
            // runs.
            sendRemoveOverflowMenu();
            sendRemoveAudioSourcesFragment();

            // Fetched once for the add video case; it is null when no control exists.
            CallControlFragment callControlFragment = getCallControl();
            switch (function)
            {
                case 0: // mute or unmute call
                {
                    // For video calls, mute also brings the call control back up through the
                    // handler.
                    if (currentCall.isVideo())
                    {
                        sendShowCallControl();
                    }
                    callController.executeMute();
                    break;
                }
                case 1: // hold or resume call
                {
                    callController.toggleHold();
                    break;
                }
                case 2: // change audio output device, speakerphone on/off
                {
                    // With a Bluetooth device available there is more than one route, so the audio
                    // source menu opens. Without one the speaker simply toggles.
                    if (callController.isBluetoothDeviceAvailable())
                    {
                        Logger.e(LOG_TAG, "[call-fragment] sendShowAudioSourcesFragment()");
                        postFragmentMessage(4, 1);
                    }
                    else
                    {
                        if (currentCall.isVideo())
                        {
                            sendShowCallControl();
                        }
                        // Toggles relative to the controller's current speaker state, so on
                        // becomes off and off becomes on.
                        callController.switchSpeakerphone(callController.getSpeakerOn() ? false : true);
                    }
                    break;
                }
                case 3: // add video
                {
                    // Add video disables its own grid and call control buttons, and the hold
                    // button, before asking the controller. updateCallHoldAndVideoButtons enables
                    // them again when the accepted call's state is reported.
                    controlsGrid.setButtonEnabled(3, false);
                    if (callControlFragment != null)
                    {
                        callControlFragment.setAddVideoEnabled(false);
                    }
                    // -1 keeps the hold title unchanged while the button is disabled.
                    updateHoldUiControls(false, -1, false);
                    controlsGrid.layoutButtons();
                    callController.addVideo();
                    break;
                }
                case 4: // show dialpad or
                        // dialpad tab
                {
                    // For video calls, this case and most of the ones below detach the call
                    // control through the handler before acting.
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    showDialpad(null);
                    break;
                }
                case 5: // start a new sip call
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    callController.requestNewSipCall();
                    break;
                }
                case 6: // swap calls
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    callController.swapCalls();
                    break;
                }
                case 7: // merge calls
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    callController.mergeCalls(getActivity());
                    break;
                }
                case 8: // add participant
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    // Adding a participant and the conference function (10) make the same
                    // controller request for the current call id.
                    callController.requestSipConference(currentCall.getId());
                    break;
                }
                case 9: // transfer call
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    // Transfer has three paths. With transfer-talk-first calls it completes that
                    // transfer. For a non-conference call with a background call it asks where to
                    // transfer. For any other non-conference call it starts a transfer directly.
                    // Conference calls do nothing here.
                    if (callController.hasTransferTalkFirstCalls())
                    {
                        callController.finalizeTransferTalkFirst(activity);
                    }
                    else
                        if (!currentCall.isConference())
                        {
                            if (callController.hasBackgroundCalls())
                            {
                                // Option ids 0 and 1 are what the item click switch below acts on.
                                final ArrayList<OptionItem> optionItems = new ArrayList<OptionItem>();
                                String optionLabel = null;
                                // If reading the background call's name throws, for example
                                // because there is no background call, the label without a name is
                                // used.
                                try
                                {
                                    final String displayName = callController.getBackgroundCall()
                                            .getDisplayName();
                                    optionLabel = getString(R.string.transfer_to_user, displayName);
                                }
                                catch (Exception e)
                                {
                                    optionLabel = getString(R.string.transfer_to_user);
                                }
                                optionItems.add(new OptionItem(optionLabel, 0));
                                optionItems.add(new OptionItem(getString(R.string.transfer_to_new), 1));
                                final OptionsAdapter adapter = new OptionsAdapter(
                                        activity, optionItems);
                                final ListView listView = new ListView(activity);
                                listView.setDivider(ContextCompat.getDrawable(getContext(),
                                    R.color.CallSeparators));
                                listView.setDividerHeight(1);
                                listView.setCacheColorHint(ContextCompat.getColor(getContext(),
                                    R.color.CallContentBackground));
                                listView.setAdapter(adapter);
                                final ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
                                builder.setTitleById(R.string.transfer).setCustomView(listView)
                                        .setCancelable(true).setCanceledOnTouchOutside();
                                // An earlier transfer dialog is closed through the controller
                                // before the new one replaces the field.
                                if (transferDialog != null)
                                {
                                    CallController.getInstance().dismissDialogWithProximityChange(
                                            transferDialog);
                                }
                                transferDialog = builder.create();
                                // A tap closes the dialog first. Then id 0 transfers to the
                                // background call, and id 1 calls requestSipTransfer for the call
                                // captured when the dialog was built.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public final void onItemClick(AdapterView<?> parent,
                                                                  View view,
                                                                  int position,
                                                                  long id)
                                    {
                                        if (transferDialog != null)
                                        {
                                            CallController.getInstance().dismissDialogWithProximityChange(
                                                    transferDialog);
                                        }
                                        switch (adapter.getOption(position).getId())
                                        {
                                            case 0:
                                            {
                                                callController
                                                        .startTransferToBackgroundCall(activity);
                                                break;
                                            }
                                            case 1:
                                            {
                                                callController.requestSipTransfer(currentCall.getId());
                                                break;
                                            }
                                        }
                                    }
                                });
                                // Cancelling is routed through dismissDialogWithProximityChange,
                                // the counterpart of the show call below.
                                transferDialog
                                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                        public final void onCancel(final DialogInterface dialog)
                                        {
                                            CallController.getInstance()
                                                    .dismissDialogWithProximityChange(dialog);
                                        }
                                    });
                                CallController.getInstance()
                                        .showDialogWithProximityChange(transferDialog);
                                // This break skips the direct requestSipTransfer below, which is
                                // reached only when there is no background call.
                                break;
                            }
                            callController.requestSipTransfer(currentCall.getId());
                        }
                    break;
                }
                case 10: // conference
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    callController.requestSipConference(currentCall.getId());
                    break;
                }
                case 11: // show conference participants
                {
                    showConferenceParticipants();
                    break;
                }
                case 12: // remove video
                {
                    callController.executeRemoveVideo();
                    break;
                }
                case 13: // show overflow menu
                {
                    Logger.e(LOG_TAG, "[call-fragment] sendShowOverflowMenu()");
                    postFragmentMessage(8, 1);
                    break;
                }
                case 14: // disconnect call
                {
                    callController.endCall();
                    break;
                }
                case 15: // call park
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    // Call park needs the main call host.
                    if (!this.isDetached() && activity instanceof CallActivityHost)
                    {
                        // CallHelper runs only when the activity implements CallActivityHost;
                        // other activities ignore the request.
                        final CallHelper helper = new CallHelper(activity);
                        helper.handleCallPark();
                    }
                    break;
                }
                case 16: // transfer call to mobile
                {
                    if (currentCall.isVideo())
                    {
                        sendDetachCallControl();
                    }
                    Logger.e(LOG_TAG, "[call-fragment] handleCircuitSwitch()");
                    // The own number pre-fills the field, and a number starting with 1 gets a plus
                    // sign, so 1234 becomes +1234. An empty or null number is left as it is.
                    String phoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
                    // prefix numbers starting with 1 with +
                    if (!TextUtils.isEmpty(phoneNumber))
                    {
                        if (phoneNumber.charAt(0) == '1')
                        {
                            phoneNumber = "+" + phoneNumber;
                        }
                    }
                    final FragmentActivity _activity = this.getActivity();
                    // The attached check is repeated before the dialog views are built from this
                    // activity.
                    if (_activity != null && !this.isDetached())
                    {
                        // The phone input type asks the soft keyboard for phone number entry in
                        // the editable field.
                        final PhoneNumberEditText phoneNumberField = new PhoneNumberEditText(_activity);
                        phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
                        phoneNumberField.setHint(R.string.phonenumber);
                        phoneNumberField.setText(phoneNumber);
                        final LinearLayout linearLayout = new LinearLayout(_activity);
                        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        final int mediumOffset = ContactUtils.getDimenPx(_activity, R.dimen.viewOffsetMedium);
                        final int largeOffset = ContactUtils.getDimenPx(_activity, R.dimen.viewOffsetLarge);
                        // Large padding on both sides, medium padding at the bottom and none on
                        // top.
                        linearLayout.setPadding(largeOffset, 0, largeOffset, mediumOffset);
                        linearLayout.addView(phoneNumberField, lp);
                        // The three listeners receive this fragment and the number field; the
                        // positive one also receives the activity.
                        final DialogInterface.OnClickListener transferButtonListener = new TransferMobileListener(
                                CallFragment.this, phoneNumberField, _activity);
                        final DialogInterface.OnClickListener cancelButtonListener = new TransferCancelListener(
                                CallFragment.this, phoneNumberField);
                        final DialogInterface.OnCancelListener dismissListener = new TransferCancelDismissListener(
                                CallFragment.this, phoneNumberField);
                        // An existing circuit switch dialog is closed before a new one is built
                        // and stored.
                        if (circuitSwitchDialog != null)
                        {
                            CallController.getInstance().dismissDialogWithProximityChange(
                                    circuitSwitchDialog);
                        }
                        circuitSwitchDialog = new ButtonDialog.Builder(_activity)
                                .setTitleById(R.string.text_transfer_to_mobile)
                                .setMessageById(R.string.text_call_will_be_transferred_to)
                                .setCustomView(linearLayout).setCancelable(true)
                                .setPositiveButton(R.string.transfer, transferButtonListener)
                                .setNegativeButton(R.string.call_cancel, cancelButtonListener).create();
                        // The dialog is cancelable, so back presses reach this cancel listener as
                        // well as the negative button's.
                        circuitSwitchDialog.setOnCancelListener(dismissListener);
                        CallController.getInstance().showDialogWithProximityChange(
                            circuitSwitchDialog);
                        // The keyboard is requested for the number field after the dialog has been
                        // shown.
                        showSoftInputDelayed(phoneNumberField);
                    }
                    break;
                }
                case 18: // chat
                {
                    // Chat opens the controller's chat tab without detaching the call control
                    // first.
                    CallController.getInstance().showChatTab();
                    break;
                }
                case 100: // show call control for video calls
                {
                    // Non-video calls ignore this id.
                    if (currentCall.isVideo())
                    {
                        sendShowCallControl();
                    }
                    break;
                }
            }
        }
    }

    private void showConferenceParticipants()
    {
        // Needs an activity, an attached fragment, a conference call and its contact list. If any
        // of these is missing, no dialog appears.
        final Activity activity = this.getActivity();
        if (activity != null && !this.isDetached())
        {
            final Call confCall = callController.getConfCall();
            if (confCall != null)
            {
                final Vector<Contact> confContacts = confCall.getRemoteContactInfosList();
                if (confContacts != null)
                {
                    final List<ParticipantData> data = new ArrayList<ParticipantData>();
                    // Each contact becomes one row carrying its participant state.
                    for (final Contact contact : confContacts)
                    {
                        data.add(new ParticipantData(contact,
                                contact.getParticipantState()));
                    }
                    final ArrayAdapter<ParticipantData> adapter = new ParticipantsAdapter(activity, data);
                    final ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
                    // The OK button only dismisses the dialog, which can also be cancelled by
                    // touching outside.
                    builder.setTitleById(R.string.btn_manage_conference_value).setPositiveButton(R.string.call_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                dialog.dismiss();
                            }
                        });
                    final ListView listView = new ListView(activity);
                    listView.setAdapter(adapter);
                    builder.setCustomView(listView);
                    final ButtonDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onSpeakerPhoneSwitched(final boolean onOff)
    {
        Logger.e(LOG_TAG, "[call-fragment] onSpeakerPhoneSwitched()" + onOff);
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public void run()
            {
                // Grid button 2 is the speaker. Its selected state and the call control's follow
                // the reported value.
                controlsGrid.setButtonSelected(2, onOff);
                controlsGrid.layoutButtons();
                CallControlFragment callControlFragment = getCallControl();
                if (callControlFragment != null)
                {
                    callControlFragment.setSpeakerSelected(onOff);
                }
            }
        });
    }

    @Override
    public void onTimeChanged(final String clockTime)
    {
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // The same clock text goes to the header and, when present, to the call control.
                clockText.setText(clockTime);
                final CallControlFragment callControlFragment = getCallControl();
                if (callControlFragment != null)
                {
                    callControlFragment.setClockText(clockTime);
                }
            }
        });
    }

    @Override
    public void onVideoRemoved(final Call call)
    {
        Logger.e(LOG_TAG, "[call-fragment] onVideoRemoved()" + call.getId());
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // The video layout is removed before the hold and video buttons are recomputed for
                // the call.
                removeVideoLayout();
                updateCallHoldAndVideoButtons(call);
            }
        });
    }

    /**
     * Attached to every dialpad popup that showDialpad creates, so however the popup closes, grid
     * button 4 is deselected.
     */
    private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener()
    {
        @Override
        public final void onDismiss()
        {
            controlsGrid.setButtonSelected(4, false);
            controlsGrid.layoutButtons();
        }
    };

    @Override
    public void removeVideoLayout()
    {
        Logger.e(LOG_TAG, "[call-fragment] removeVideoLayout()");

        // refresh functions UI
        final Call call = callController.getCurrentCall();
        sendRemoveOverflowMenu();
        // On tablets with a current call the control is kept: tablet functions are recomputed, the
        // control is refreshed and then detached. On phones, or on tablets without a call, the
        // control is removed.
        if (callController.isTablet() && call != null)
        {
            CallFunctionManager.getInstance().updateTabletFunctions(call,
                callController.hasBackgroundCalls());
            final CallControlFragment callControl = getCallControl();
            if (callControl != null) {
                callControl.refreshState();
                callControl.refreshViews();
            }
            sendDetachCallControl();
        }
        else
        {
            sendRemoveCallControl();
        }
        Logger.e(LOG_TAG, "[call-fragment] sendRemoveVideoCallFragmentMessage()");
        // The video fragment is removed last, through the handler, after the call control message.
        postFragmentMessage(16, 4);
    }

    @Override
    public void callEstablished(final Call call, final boolean isBackgroundCall)
    {
        Logger.e(LOG_TAG, "[call-fragment] callEstablished()" + call.getId()
                + " hasBackgroundCalls:" + isBackgroundCall);

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Only video calls open the video fragment here. refreshCallFunctions then updates
                // the function lists for video.
                if (call.isVideo())
                {
                    Logger.e(LOG_TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
                    postFragmentMessage(16, 1);
                    refreshCallFunctions();
                }
                // Background calls leave the security fragment alone. A foreground call posts the
                // security message, whose type is ignored.
                if (!isBackgroundCall)
                {
                    Logger.e(LOG_TAG, "[call-fragment] sendUpdateSecurityFragmentMessage()");
                    postFragmentMessage(32, 0);
                }
            }
        });
    }

    @Override
    public void updateMuteUIControls(final boolean isMuted)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateMuteUIControls() isMuted:" + isMuted);
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Button 0 is mute. The grid, the video fragment's indicator and the call control
                // all get the same flag.
                controlsGrid.setButtonSelected(0, isMuted);
                controlsGrid.layoutButtons();
                final VideoCallFragment videoFragment = getVideoFragment();
                if (videoFragment != null)
                {
                    videoFragment.setMuteIndicator(isMuted);
                }
                final CallControlFragment callControl = getCallControl();
                if (callControl != null)
                {
                    callControl.setMuteSelected(isMuted);
                }
            }
        });
    }

    @Override
    public void updateCallsUI(final Call call, final boolean isBackground)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateCallsUI()" + call.getId() + " isBackground:" + isBackground);
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Background updates only rebuild the waiting call view; the header keeps showing
                // the foreground call.
                if (isBackground)
                {
                    rebuildBackgroundCalls(call);
                }
                else
                {
                    // state 4 is left untouched
                    if (call.getState() != 4)
                    {
                        // The avatar is made visible first because the room call branch below may
                        // have hidden it on an earlier update.
                        avatarImage.setVisibility(View.VISIBLE);
                        displayNameText.setText(call.getDisplayName());
                        // During handover, the number is wrapped in the handover message format.
                        if (callController.isInHandover())
                        {
                            displayNumberText.setText(String.format(getString(R.string.handover_message),
                                call.getDisplayNumber()));
                        }
                        else
                        {
                            displayNumberText.setText(call.getDisplayNumber());
                        }
                        // Avatar choice: a tinted group icon for conferences and a tinted
                        // conference icon for test calls. Otherwise the room name, if any,
                        // replaces the display name and hides the avatar, or the controller loads
                        // the contact image.
                        if (call.isConference())
                        {
                            CallController.getInstance().getColorProvider();
                            avatarImage.setImageDrawable(ContactUtils.tintDrawable(
                                avatarImage.getContext(), R.drawable.avatar_group,
                                ContextCompat.getColor(avatarImage.getContext(),
                                    R.color.CallPrimaryButton)));
                        }
                        else
                            if (call.isTestCall())
                            {
                                CallController.getInstance().getColorProvider();
                                avatarImage.setImageDrawable(ContactUtils.tintDrawable(
                                    avatarImage.getContext(), R.drawable.avatar_conference,
                                    ContextCompat.getColor(avatarImage.getContext(),
                                        R.color.CallPrimaryButton)));
                            }
                            else
                            {
                                final String roomCallName = callController.getRoomCallName(call);
                                final String displayNumber = call.getDisplayNumber();
                                if (!TextUtils.isEmpty(roomCallName))
                                {
                                    displayNameText.setText(roomCallName);
                                    avatarImage.setVisibility(View.GONE);
                                }
                                else
                                {
                                    final String remoteDisplayName = call.getDisplayName();
                                    callController.displayImage(remoteDisplayName, displayNumber, avatarImage);
                                }
                            }

                        if (call.isConference())
                        {
                            // For conferences the count is the size of the remote contact list.
                            // With 3 contacts the text reads (3) and the spoken label uses the
                            // plural string; with 1 it uses the singular string.
                            int participantCount = call.getRemoteContactInfosList().size();
                            participantCountText.setVisibility(View.VISIBLE);
                            participantCountText.setText("(" + participantCount + ")");

                            participantCountText.setContentDescription(participantCount + " "
                                    + (participantCount == 1 ? getString(R.string.accessibility_participant)
                                                    : getString(R.string.accessibility_participants)));

                            callBar.setEnabled(true);
                            // The bar carries a resource id while clickable and -1 when it is not.
                            callBar.setId(R.id.audio_call_control_participants);
                            // Tapping the bar runs function 11, which shows the participant list.
                            callBar.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    onFunctionSelected(11);
                                }
                            });
                        }
                        else
                        {
                            participantCountText.setVisibility(View.GONE);
                            callBar.setEnabled(false);
                            callBar.setId(-1);
                            callBar.setOnClickListener(null);
                        }
                        // For feature access code calls, the dialpad opens when the user part of
                        // the dialed number matches the call park or call retrieve code. Both
                        // codes must be set.
                        if (call.isFAC())
                        {
                            final String callParkFeatureActivationCode = callController.getFacCallPark();
                            final String callParkRetrieveFeatureActivationCode = callController.getFacCallRetrieve();
                            if (!TextUtils.isEmpty(callParkFeatureActivationCode)
                                    && !TextUtils.isEmpty(callParkRetrieveFeatureActivationCode))
                            {
                                if (callParkFeatureActivationCode.contentEquals(UriUtils.getUserPart(call.getOriginalDialedNumber()))
                                        || callParkRetrieveFeatureActivationCode.contentEquals(UriUtils.getUserPart(call.getOriginalDialedNumber())))
                                {
                                    showDialpad(null);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void updateBackgroundView(final Call bgCall, final Call fgCall)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateBackgroundView() bgCall: " + bgCall.getId()
                + " fgCall:" + fgCall.getId());
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // The background view is rebuilt before the foreground call's video layout is
                // updated.
                rebuildBackgroundCalls(bgCall);
                updateVideoLayout(fgCall);
            }
        });
    }

    @Override
    public void updateCallQuality(final int level, final boolean isVideo)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateCallQuality() level: " + level + " isVideo:" + isVideo);
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                CallControlFragment callControlFragment = getCallControl();
                if (callControlFragment != null)
                {
                    callControlFragment.setCallQuality(level);
                }
                // Levels 0, 1 and 2 map to the three quality images. Any other level keeps the
                // current image but still makes it visible.
                switch (level)
                {
                    case 0:
                        callQualityImage.setImageResource(R.drawable.call_quality_1);
                        break;
                    case 1:
                        callQualityImage.setImageResource(R.drawable.call_quality_2);
                        break;
                    case 2:
                        callQualityImage.setImageResource(R.drawable.call_quality_3);
                        break;
                }
                callQualityImage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void updateCallHoldAndVideoButtons(final Call call)
    {
        final boolean isAccepted = call.isAccepted();
        Logger.e(LOG_TAG, "[call-fragment] updateCallHoldAndVideoButtons() call: " + call.getId()
                + " isAccepted: " + isAccepted);
        // Calls that are not accepted leave the buttons unchanged.
        if (isAccepted)
        {
            runOnUiThreadIfAttached(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remote hold wins over local hold: the button is selected but disabled. Local
                    // hold keeps it enabled with the resume title, and an active call shows the
                    // hold title unselected.
                    if (call.isRemoteHold())
                    {
                        updateHoldUiControls(false, R.string.onhold_uppercase, true);
                    }
                    else
                    {
                        if (call.isOnHold())
                        {
                            updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                        }
                        else
                        {
                            updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                        }
                    }

                    // Add video is allowed only when the call is not on hold and the controller
                    // says video can be added.
                    controlsGrid.setButtonEnabled(3,
                            !call.isOnHold() && callController.canAddVideo());

                    controlsGrid.layoutButtons();

                    CallControlFragment callControl = getCallControl();
                    if (callControl != null)
                    {
                        callControl.setAddVideoEnabled(!call.isOnHold() && callController.canAddVideo());
                        // The call control's video buttons follow the hold state alone.
                        callControl.setVideoButtonsEnabled(!call.isOnHold());
                    }
                }
            });
        }
    }

    @Override
    public void updateAudioSourceUI()
    {
        Logger.e(LOG_TAG, "[call-fragment] updateAudioSourceUI()");
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // set icons, text and enable/disable state
                boolean enable = true;
                // The defaults describe the case without Bluetooth: an enabled speaker toggle with
                // no extra description (-1).
                boolean checked = true; // the speaker button toggles when no bluetooth device is available
                int iconResource = R.drawable.call_btn_speaker;
                int buttonText = R.string.btn_call_speaker_value;
                int descResource = -1;
                boolean audioAvailable = callController.isBluetoothDeviceAvailable();
                // With a Bluetooth device the button opens a menu instead of toggling. Its icon
                // and description show the active route, checking Bluetooth first, then the
                // speaker, else the handset.
                if (audioAvailable)
                {
                    // disable button while an audio route change is pending
                    enable = !callController.isWaitingForAudioRouteChange();
                    checked = false;
                    buttonText = R.string.btn_call_audio_source;
                    if (callController.isAudioThroughBluetooth())
                    {
                        iconResource = R.drawable.call_btn_bluetooth;
                        descResource = R.string.btn_call_bluetooth;
                    }
                    else if (callController.getSpeakerOn())
                    {
                        iconResource = R.drawable.call_btn_speaker;
                        descResource = R.string.btn_call_speaker_value;
                    }
                    else
                    {
                        iconResource = R.drawable.call_btn_handset;
                        descResource = R.string.btn_call_handset;
                    }
                }
                controlsGrid.setButtonIcon(iconResource);
                controlsGrid.setButtonTitle(2, buttonText);
                controlsGrid.setButtonDescription(descResource);
                controlsGrid.setButtonEnabled(2, enable);
                controlsGrid.setSpeakerToggle(checked);
                controlsGrid.layoutButtons();

                // update audio source button of the call control for video calls
                final Call _currentCall = callController.getCurrentCall();
                // The call control's audio button is updated only for video calls.
                if (_currentCall != null && _currentCall.isVideo())
                {
                    final CallControlFragment callControlFragment = getCallControl();
                    if (callControlFragment != null)
                    {
                        callControlFragment.updateAudioSourceButton(
                                iconResource, checked, enable, buttonText, descResource);
                    }
                }
            }
        });
    }

    @Override
    public void updateDebugText(final String txt)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateDebugText()");
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Empty or null text hides the debug view; other text is rendered from HTML.
                if (!TextUtils.isEmpty(txt))
                {
                    final Spanned text = Html.fromHtml(txt, null, null);
                    debugText.setText(text);
                    debugText.setVisibility(View.VISIBLE);
                }
                else
                {
                    debugText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * @see CallEventsListener
     * 
     * @param isCallRejected
     *            Whether the last call was rejected
     */
    @Override
    public void onLastCallTerminated(final boolean isCallRejected)
    {
        Logger.e(LOG_TAG, "[call-fragment] onLastCallTerminated() isRejected: " + isCallRejected);

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // all calls have been ended
                removeCallControl();

                // dismiss overflow and dialpad
                dismissPopupWindows(true);

                // hide video layout and party header
                removeVideoLayout();

                // Grid changes come after the call control, popups and video layout are torn down,
                // and the grid is laid out once at the end.
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                // The status line tells a rejected call from a normal end, and the clock is hidden
                // in both cases.
                if (isCallRejected)
                {
                    statusText.setText(R.string.call_rejected);
                }
                else
                {
                    statusText.setText(R.string.call_ended);
                }
                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);

                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                controlsGrid.layoutButtons();
            }
        });
    }

    private void updateCallFunctionsUIControls(final boolean enabledFlag)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateCallFunctionsUIControls() " + enabledFlag);
        final boolean isInHandover = callController.isInHandover();
        // Handover disables everything that depends on enabledFlag.
        final boolean _enabledFlag = enabledFlag && !isInHandover;
        final int callState = callController.getCallState();
        // In-call functions also turn on for call states 2 and 3 when enabledFlag is false. For
        // example, enabledFlag false, state 2 and no handover give true, so merge and add
        // participant stay enabled while mute is disabled.
        final boolean _incallFlag = (!isInHandover && (callState == 2
                || callState == 3 || _enabledFlag));
        controlsGrid.setButtonEnabled(0, _enabledFlag);

        final Call currentCall = callController.getCurrentCall();
        final boolean hasCurrentCall = currentCall != null;
        final boolean isTestCall = hasCurrentCall && currentCall.isTestCall();
        // A conference counts as a UVS group call when UVS audio is on and UVS video is off; add
        // video is blocked for it.
        final boolean isUvsGroupCall = hasCurrentCall && currentCall.isConference() && callController.isUvsAudioEnabled()
                && !callController.isUvsVideoEnabled();
        final boolean isAccepted = hasCurrentCall && currentCall.isAccepted();
        final String currentRoom = callController.getMyRoomInfoData().getRoomNumber();
        // A call to the user's own room: outgoing, with the dialed number equal to the room number
        // from getMyRoomInfoData, and UVS video off.
        final boolean isCallToRoom = hasCurrentCall && currentCall.isOutgoing()
                && currentCall.getOriginalDialedNumber().equals(currentRoom)
                && !callController.isUvsVideoEnabled();
        if (isTestCall)
        {
            // test calls allow video only when configured
            controlsGrid.setButtonEnabled(3, _enabledFlag
                    && callController.getUCConfiguration().isTestCallVideoEnabled());
        }
        else
        {
            controlsGrid.setButtonEnabled(3, _enabledFlag
                    && !isUvsGroupCall && !isCallToRoom);
        }
        // The dialpad (4) is also allowed during early media of the current call, not only when
        // enabledFlag holds.
        final boolean earlyMediaFlag = (!isInHandover) && (_enabledFlag || (hasCurrentCall && currentCall.isEarlyMedia()));
        controlsGrid.setButtonEnabled(4, earlyMediaFlag);
        // New call (5) also accepts state 4, but never for test calls or during handover.
        controlsGrid.setButtonEnabled(5,
            (callState == 4 || _incallFlag) && !isTestCall && !isInHandover);
        controlsGrid.setButtonEnabled(7, _incallFlag);
        controlsGrid.setButtonEnabled(8, _incallFlag);
        controlsGrid.setButtonEnabled(9, _incallFlag
                && !isTestCall);
        controlsGrid.setButtonEnabled(10, _incallFlag
                && !isTestCall);

        // Swap (6) depends only on the current call being accepted, not on enabledFlag or
        // handover.
        controlsGrid.setButtonEnabled(6, isAccepted);

        // The transfer complete button needs transfer-talk-first calls, an accepted call, no
        // handover and call state 2 or 3.
        final boolean transferTalkFirstFunction = callController.hasTransferTalkFirstCalls() && isAccepted
                && !isInHandover && (callState == 2 || callState == 3);
        transferCompleteButton.setEnabled(transferTalkFirstFunction);

        final CallControlFragment callControlFragment = getCallControl();
        // A detached control is skipped. showCallControl rewrites its arguments when it is
        // reattached.
        if (callControlFragment != null && !callControlFragment.isDetached())
        {
            callControlFragment.setMuteEnabled(_enabledFlag);
            callControlFragment.setSpeakerEnabled(_enabledFlag);
            callControlFragment.setAddVideoEnabled(_enabledFlag && !isUvsGroupCall && !isCallToRoom);
            callControlFragment.setVideoButtonsEnabled(_enabledFlag);
            callControlFragment.setCallActionsEnabled(_enabledFlag);
            callControlFragment.setTransferCompleteEnabled(transferTalkFirstFunction);
        }
    }

    private void updateSpeakerphoneControls(final boolean enabledFlag)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateSpeakerphoneControls() " + enabledFlag);
        // The enabled state comes from the caller, while the selection reflects the controller's
        // actual speaker state.
        controlsGrid.setButtonEnabled(2, enabledFlag);
        controlsGrid.setButtonSelected(2,
                callController.getSpeakerOn());
        // update speaker button by call state
        final CallControlFragment _callControlFragment = getCallControl();
        if (_callControlFragment != null)
        {
            _callControlFragment.setSpeakerEnabled(enabledFlag);
        }
    }

    @Override
    public void createVideoAcceptDialog(final Call call, final VideoUpgradeListener videoListener)
    {
        Logger.e(LOG_TAG, "[call-fragment] createVideoAcceptDialog() " + call.getId());

        // remove overflow and call control before showing the dialog
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Overflow and call control removal are posted before the dialog is built.
                sendRemoveOverflowMenu();
                sendRemoveCallControl();
                final Activity activity = getActivity();
                if (activity != null && !isDetached())
                {
                    final int callId = call.getId();
                    String message = null;
                    final ButtonDialog.Builder builder = new ButtonDialog.Builder(
                            activity);
                    String userPart = null;
                    // The message names the user part of the display name. If that throws, the
                    // generic text is used instead.
                    try
                    {
                        userPart = UriUtils.getUserPart(call.getDisplayName());
                        message = getString(R.string.upgradetovideo, userPart);
                    }
                    catch (Exception e)
                    {
                        message = getString(R.string.upgradetovideo);
                    }
                    // The dialog cannot be cancelled, so the user has to accept or decline.
                    builder.setTitle(getString(R.string.upgradetovideo_title))
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Logger.e(LOG_TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
                                    // Accepting shows the video fragment through the handler,
                                    // informs the listener, refreshes functions and then accepts
                                    // the upgrade in the controller.
                                    postFragmentMessage(16, 1);
                                    videoListener.onVideoUpgradeAccepted();

                                    refreshCallFunctions();
                                    callController.acceptVideoUpgrade();

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    videoListener.onVideoUpgradeRejected();
                                    // The call is looked up again by id because it may have ended
                                    // while the dialog was open. If it has, only the dialog is
                                    // dismissed.
                                    Call call = callController.getCall(callId);
                                    if (call == null)
                                    {
                                        dialog.dismiss();
                                    }
                                    else
                                    {
                                        updateCallHoldAndVideoButtons(call);
                                        dialog.dismiss();
                                    }
                                }
                            });
                    // A previous accept dialog is dismissed and cleared before the new one is
                    // stored.
                    removeVideoAcceptDialog();
                    videoAcceptDialog = builder.create();
                    videoAcceptDialog.show();
                }
            }
        });
    }

    @Override
    public void removeVideoAcceptDialog()
    {
        // Clearing the field lets dismissCallDialogs and the next dialog see that nothing is open.
        if (videoAcceptDialog != null)
        {
            videoAcceptDialog.dismiss();
            videoAcceptDialog = null;
        }
    }

    @Override
    public void downgradedToAudio()
    {
        Logger.e(LOG_TAG, "[call-fragment] downgradedToAudio()");
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Functions are refreshed for audio before the video layout and call control are
                // taken down.
                refreshCallFunctions();
                removeVideoLayout();
            }
        });
    }

    @Override
    public void refreshCallFunctions()
    {
        Logger.e(LOG_TAG, "[call-fragment] refreshCallFunctions()");
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Needs a current call and a created grid; otherwise nothing is refreshed.
                final Call call = callController.getCurrentCall();
                if (call != null && controlsGrid != null)
                {
                    // call transfer talk first buttons
                    if (callController.hasTransferTalkFirstCalls())
                    {
                        // hide new call and transfer buttons
                        controlsGrid.removeButton(5);
                        controlsGrid.removeButton(9);
                        callControlsLayout.setVisibility(View.GONE);
                        transferControlsLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // show new call button
                        controlsGrid.addButton(5);
                        // New call stays in the grid but is disabled for calls that are remotely
                        // held, test calls, not yet accepted, or in handover.
                        if (call.isRemoteHold() || call.isTestCall()
                            || !call.isAccepted() || callController.isInHandover())
                        {
                            controlsGrid.setButtonEnabled(5, false);
                        }
                        else
                        {
                            controlsGrid.setButtonEnabled(5, true);
                        }
                        // Transfer is added only for non-conference calls while transfer is
                        // enabled.
                        if (!call.isConference() && callController.isTransferEnabled())
                        {
                            // show transfer
                            controlsGrid.addButton(9);
                        }
                        callControlsLayout.setVisibility(View.VISIBLE);
                        transferControlsLayout.setVisibility(View.GONE);
                    }

                    // call background call functions
                    final boolean hasBackgroundCall = callController.hasBackgroundCalls();
                    // Voice functions are recomputed on each refresh that gets this far. Phones
                    // also get the video list and tablets the tablet list, matching what
                    // hasCallFunctions reads.
                    CallFunctionManager.getInstance().updateVoiceFunctions(call, hasBackgroundCall);
                    if (!callController.isTablet())
                    {
                        CallFunctionManager.getInstance().updateVideoFunctions(call,
                            hasBackgroundCall);
                    }
                    else
                    {
                        CallFunctionManager.getInstance().updateTabletFunctions(call,
                            hasBackgroundCall);
                    }
                    
                    // update grid
                    controlsGrid.layoutButtons();

                    // update audio source button content and state
                    updateAudioSourceUI();
                    
                    // show overflow 
                    if (hasCallFunctions())
                    {
                        overflowButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        overflowButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void updateVideoLayout(final Call call)
    {
        Logger.e(LOG_TAG, "[call-fragment] updateVideoLayout()" + call.getId());
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Accepted or early media video calls show the video fragment; anything else tears
                // the video layout down.
                if (call.isVideo() && call.isAcceptedOrEarlyMedia())
                {
                    Logger.e(LOG_TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
                    postFragmentMessage(16, 1);
                }
                else
                {
                    removeVideoLayout();
                }
            }
        });
    }

    @Override
    public void rebuildBackgroundCalls(final Call call)
    {
        Logger.e(LOG_TAG, "[call-fragment] rebuildBackgroundCalls()");
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Only phones have the waiting call row; on tablets nothing here runs.
                if (!callController.isTablet())
                {
                    // remove all waiting call views
                    waitingCallsLayout.removeAllViews();
                    // At most one waiting call view is shown, and a null call hides the row.
                    if (call == null)
                    {
                        waitingCallsLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        final WaitingCallView waitingCallView = new WaitingCallView(
                                waitingCallsLayout.getContext());
                        waitingCallView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The click reads the call id from the view's tag as an Integer
                                // and swaps to that call.
                                callController.swapCalls(callController.getCall((Integer) v.getTag()));
                            }
                        });
                        waitingCallView.setCall(call);
                        waitingCallsLayout.addView(waitingCallView);
                        waitingCallsLayout.setVisibility(View.VISIBLE);
                    }

                    // update view
                    Logger.e(LOG_TAG, "[call-fragment] updateVideoBackgroundCalls()");
                    final CallControlFragment callControlFragment = getCallControl();
                    if (callControlFragment != null && callControlFragment instanceof CallControlPhoneFragment)
                    {
                        ((CallControlPhoneFragment) callControlFragment).setBackgroundCall(call);
                    }
                }
            }
        });
    }

    @Override
    public void onVideoStarted()
    {

    }

    @Override
    public void videoStarted()
    {
        Logger.e(LOG_TAG, "[call-fragment] videoStarted()");
        // Once video starts, the overflow is closed and the call control is shown. Both go through
        // the handler and are handled in this order.
        postFragmentMessage(8, 4);
        postFragmentMessage(1, 1);
    }

    @Override
    public void onVideoStopped()
    {

    }

    // utilities

    private void sendRemoveOverflowMenu()
    {
        Logger.e(LOG_TAG, "[call-fragment] sendRemoveOverflowMenu()");
        // Each send helper below only logs and posts one target and action pair; none of them
        // changes the UI directly.
        postFragmentMessage(8, 4);
    }

    private void sendRemoveAudioSourcesFragment()
    {
        Logger.e(LOG_TAG, "[call-fragment] sendRemoveAudioSourcesFragment()");
        postFragmentMessage(4, 4);
    }

    private void sendShowCallControl()
    {
        Logger.e(LOG_TAG, "[call-fragment] sendShowCallControl()");
        postFragmentMessage(1, 1);
    }

    private void sendDetachCallControl()
    {
        Logger.e(LOG_TAG, "[call-fragment] sendDetachCallControl()");
        postFragmentMessage(1, 16);
    }
    
    private void sendRemoveCallControl()
    {
        Logger.e(LOG_TAG, "[call-fragment] sendRemoveCallControlMessage()");
        postFragmentMessage(1, 4);
    }

    // Message handling
    
    private void postFragmentMessage(final int what, final int type)
    {
        // Message.obtain reuses a pooled Message. For example, sendDetachCallControl posts what 1
        // with type 16, which processMessage turns into detachCallControl.
        final Message message = Message.obtain();
        message.what = what;
        message.arg1 = type;
        // All fragment changes pass through this one handler, so they are handled in the order
        // they were posted.
        this.callMessageHandler.sendMessage(message);
    }

    // Audio sources
    
    PopupMenuFragment audioSourcesFragment;

    private void removeAudioSourcesFragment()
    {
        Logger.e(LOG_TAG, "[call-fragment] removeAudioSourcesFragment()");
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // The field is filled by AudioSourcesOpener. Clearing it after dismiss lets the
                // next show request build a fresh popup.
                if (audioSourcesFragment != null)
                {
                    audioSourcesFragment.dismiss();
                    audioSourcesFragment = null;
                }
            }
        });
    }

    // Overflow
    
    PopupMenuDialog overflowFragment;

    private void removeCallOverflow()
    {
        Logger.e(LOG_TAG, "[call-fragment] removeCallOverflow()");
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Clearing overflowFragment after dismissing lets CallOverflowOpener create a new
                // menu on the next request.
                if (overflowFragment != null)
                {
                    overflowFragment.dismiss();
                    overflowFragment = null;
                }
            }
        });
    }

    // Calling or ringing

    /**
     * @see CallEventsListener
     * 
     * @param isCalling
     *            True while calling, false while ringing
     */
    @Override
    public void onCallStatusCallingOrRinging(final boolean isCalling,
                                             final Call call)
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallStatusCallingOrRinging()" + call.getId());

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Calling or ringing closes both popups, then refreshes grid functions before the
                // header is filled.
                dismissPopupWindows(true);

                refreshCallFunctions();

                displayNameText.setText(call.getDisplayName());
                if (callController.isInHandover())
                {
                    displayNumberText.setText(String.format(getString(R.string.handover_message),
                        call.getDisplayNumber()));
                }
                else
                {
                    displayNumberText.setText(call.getDisplayNumber());
                }

                // Hold is disabled, unselected and given its plain title while the call is not yet
                // connected.
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                updateCallFunctionsUIControls(false);
                controlsGrid.layoutButtons();

                if (isCalling)
                {
                    statusText.setText(R.string.callingnull);
                }
                else
                {
                    statusText.setText(R.string.ringing);
                }
                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCallStatusEarlyMedia(final Call call)
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallStatusEarlyMedia()");

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // Functions stay in their disabled set, although
                // updateCallFunctionsUIControls(false) still enables the dialpad when the current
                // call reports early media.
                updateCallFunctionsUIControls(false);
                controlsGrid.layoutButtons();
                // A video call in early media already opens the video fragment.
                if (call.isVideo())
                {
                    Logger.e(LOG_TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
                    postFragmentMessage(16, 1);
                    refreshCallFunctions();
                }
            }
        });
    }

    @Override
    public void onCallStatusIncall(final boolean isFAC,
                                   final boolean resetTimer)
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallStatusIncall()");
        
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // keep the dialpad open for feature access code calls
                dismissPopupWindows(!isFAC);

                refreshCallFunctions();

                // reset hold (from handover state)
                updateHoldUiControls(true, R.string.btn_call_hold_value, false);

                // The connected state enables functions, still subject to handover inside
                // updateCallFunctionsUIControls, and enables the speaker button.
                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);
                controlsGrid.layoutButtons();

                // With resetTimer the status text is cleared and the clock shows its initial value
                // until onTimeChanged updates it.
                if (resetTimer)
                {
                    statusText.setText("");
                    statusText.setVisibility(View.GONE);
                    clockText.setVisibility(View.VISIBLE);
                    clockText.setText(R.string.call_duration_init);
                }
            }
        });
    }

    // Hold

    @Override
    public void onCallStatusHold(final boolean remote)
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallStatusHold() isRemote:" + remote);

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // dismiss overflow and dialpad
                dismissPopupWindows(true);

                // After the refresh, remote hold disables the hold button, while local hold leaves
                // it enabled with the resume title.
                refreshCallFunctions();

                // update hold state
                if (remote)
                    updateHoldUiControls(false, R.string.onhold_uppercase, true);
                else
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);

                // While on hold, the status shows the on-hold text instead of the clock, and
                // functions and the speaker are disabled.
                statusText.setText(R.string.onhold_uppercase);
                statusText.setVisibility(View.VISIBLE);
                clockText.setVisibility(View.GONE);

                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                controlsGrid.layoutButtons();
            }
        });
    }

    // Handover state
    
    @Override
    public void onCallStatusHandover()
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallStatusHandover()");

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // dismiss overflow and dialpad
                dismissPopupWindows(true);

                refreshCallFunctions();

                // update hold state
                updateHoldUiControls(false, 0, false);

                // Handover disables hold (0 keeps its title), the functions and the speaker.
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                controlsGrid.layoutButtons();

                // The number currently in the header is wrapped in the handover format, so the
                // result builds on whatever text is shown at this moment.
                displayNumberText.setText(String.format(getString(R.string.handover_message),
                        displayNumberText.getText().toString()));
            }
        });
    }

    // Call resume
    
    @Override
    public void onCallStatusResume()
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallStatusResume()");

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // dismiss overflow and dialpad
                dismissPopupWindows(true);

                refreshCallFunctions();

                // update hold state
                updateHoldUiControls(true, R.string.btn_call_hold_value, false);

                // Resuming hides the status line and shows the clock again before the functions
                // are re-enabled.
                statusText.setText("");
                statusText.setVisibility(View.GONE);
                clockText.setVisibility(View.VISIBLE);

                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);
                controlsGrid.layoutButtons();
            }
        });
    }

    @Override
    public void onCallStatusEndRequested()
    {
        Logger.e(LOG_TAG, "[call-fragment] onCallStatusEndRequested()");

        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                // dismiss overflow and dialpad
                dismissPopupWindows(true);

                refreshCallFunctions();

                // Ending disables functions and the speaker, and -1 keeps the hold title.
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);

                // update grid
                updateHoldUiControls(false, -1, false);

                controlsGrid.layoutButtons();
            }
        });
    }

    // Chat messages
    
    public final void updateMessageCount()
    {
        // The count is read on the calling thread and applied later inside the runnable.
        final int count = callController.getMessageCount();
        runOnUiThreadIfAttached(new Runnable()
        {
            @Override
            public final void run()
            {
                String accessibilityString = "";
                // chatBadgeText is null before onViewCreated; the call control still receives the
                // count in that case.
                if (chatBadgeText != null)
                {
                    chatBadgeText.setText(String.valueOf(count));
                    // The number is set in every case, but the badge is visible only above zero.
                    if (count > 0)
                    {
                        chatBadgeText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        chatBadgeText.setVisibility(View.INVISIBLE);
                    }

                    // A positive count adds a line with the unread count to the spoken label,
                    // using the singular chat string for 1 and the plural string otherwise.
                    if (count > 0)
                    {
                        accessibilityString += "\n";
                        accessibilityString += getString(R.string.accessibility_count_unread_items,
                            Integer.toString(count),
                            (count == 1 ? getString(R.string.accessibility_chat)
                                                : getString(R.string.accessibility_chats)));
                    }
                    chatLayout.setContentDescription(getString(R.string.accessibility_chatlist) + accessibilityString);
                }
                CallControlFragment callControlFragment = getCallControl();
                if (callControlFragment != null)
                {
                    callControlFragment.setMessageCount(count);
                }
            }
        });
    }

    @Override
    public void dismissCallDialogs()
    {
        // Each tracked dialog is dismissed and its field cleared. For the circuit switch dialog,
        // focus moves to the default view before it closes.
        if (pendingDialog != null)
        {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        removeVideoAcceptDialog();
        if (transferDialog != null)
        {
            transferDialog.dismiss();
            transferDialog = null;
        }
        if (circuitSwitchDialog != null)
        {
            focusDefaultView();
            circuitSwitchDialog.dismiss();
            circuitSwitchDialog = null;
        }
    }

    @Override
    protected final View getDefaultFocusView()
    {
        // No view is offered as the default focus target.
        return null;
    }

    @Override
    public final void onReady()
    {
        // Rebuilds the activity's options menu; nothing happens without an activity.
        if (this.getActivity() != null)
        {
            this.getActivity().invalidateOptionsMenu();
        }
    }
}
