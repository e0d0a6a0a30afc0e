/*
 * Builds the call control bar in code: a status row with the clock and quality image, over a row
 * of equal-width buttons. Each button's tag holds the function code it reports. onClick sends hide
 * video and swap camera to the CallControlListener, and every other Integer tag to the
 * CallActionListener. refreshState copies the call state from the fragment arguments into the
 * button states. refreshViews also sets which video buttons are visible, shows the bar and
 * restarts the hide timer. The setters check their views for null, so calling them before
 * onCreateView does nothing.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActionListener;

import org.belrito.android.common.R;

/**
 * The call control bar shown over a video call: mute, audio source, hold, add video, the video
 * controls (hide video, swap camera, voice only), overflow, transfer completion, chat and hang-up,
 * with the call clock and quality. Its buttons report the call function codes of CallFragment to
 * the CallActionListener, and hide video and swap camera the menu commands 0 and 1 to the
 * CallControlListener. The state comes from the arguments CallFragment sets ("isOnHold",
 * "isMuted", "isSpeakerOn", "hasTransferTalkFirst", "EXTRA_CAN_ADD_VIDEO",
 * "EXTRA_CHAT_MESSAGE_COUNT", "EXTRA_HAS_MORE_THAN_ONE_CAMERA", ...). With a hide timer the bar
 * hides itself a few seconds after it is shown.
 */
public abstract class CallControlFragment extends Fragment implements View.OnClickListener {

    /**
     * Told of the audio source picked (0 speaker, 1 handset, 2 Bluetooth, 3 none), of a
     * background call picked from the bar and of the video menu commands.
     */
    public interface CallControlListener extends PopupMenuFragment.MenuListener {
        void onCallControlCommand(int audioSourceIdentifier);

        void onBackgroundCallSelected(View callTag);
    }

    /**
     * Hide delay of five seconds, counted from the latest show or tap.
     */
    private static final long HIDE_DELAY_MS = 5000;

    private CallActionListener callActionListener;
    private CallControlListener callControlListener;
    private boolean hasHideTimer;
    /**
     * A Handler created with no looper binds to the looper of the thread that creates the
     * fragment, so hideRunnable runs on that thread.
     */
    private final Handler hideHandler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // getView() is null once the view is destroyed, so a late timer does nothing.
            if (getView() != null) {
                getView().setVisibility(View.GONE);
            }
        }
    };

    private TextView clockText;
    private ImageView qualityImage;
    private ImageButton muteButton;
    private ImageButton audioButton;
    private ImageButton holdButton;
    private ImageButton addVideoButton;
    private ImageButton hideVideoButton;
    private ImageButton swapCameraButton;
    private ImageButton voiceOnlyButton;
    private ImageButton overflowButton;
    private ImageButton transferCompleteButton;
    private TextView chatButton;
    private ImageButton hangupButton;

    /**
     * Set through setVideoControlsVisible. It decides whether voice only, hide video and swap
     * camera can appear on the next refreshViews.
     */
    private boolean videoControlsVisible;

    public final void setCallActionListener(CallActionListener listener) {
        callActionListener = listener;
    }

    public final void setCallControlListener(CallControlListener listener) {
        callControlListener = listener;
    }

    public final void setHasHideTimer(boolean hasHideTimer) {
        this.hasHideTimer = hasHideTimer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The status row goes first and the button row below it. CallControlPhoneFragment inserts
        // its background-call line at index 0, above both.
        LinearLayout bar = new LinearLayout(getActivity());
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundResource(R.color.CallContentBackground);

        LinearLayout status = new LinearLayout(getActivity());
        status.setGravity(Gravity.CENTER);
        clockText = new TextView(getActivity());
        clockText.setTextColor(getResources().getColor(R.color.CallButtonReverse));
        qualityImage = new ImageView(getActivity());
        status.addView(clockText);
        status.addView(qualityImage);
        bar.addView(status);

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setGravity(Gravity.CENTER);
        // The third argument becomes the tag that onClick reports: for example, mute reports 0,
        // hold 1, audio source 2 and hang-up 14.
        muteButton = addButton(buttons, R.drawable.call_btn_mute, 0, R.string.btn_call_mute_value);
        audioButton = addButton(buttons, R.drawable.call_btn_speaker, 2, R.string.btn_call_audio_source);
        holdButton = addButton(buttons, R.drawable.call_btn_hold, 1, R.string.btn_call_hold_value);
        addVideoButton = addButton(buttons, R.drawable.call_btn_addvideo, 3, R.string.btn_call_add_video);
        // These two buttons get tag -1. onClick matches them by identity before it looks at tags,
        // so -1 never reaches the CallActionListener.
        hideVideoButton = addButton(buttons, android.R.drawable.ic_menu_view, -1, R.string.video_menu_title_hide);
        swapCameraButton = addButton(buttons, android.R.drawable.ic_menu_camera, -1, R.string.swap);
        voiceOnlyButton = addButton(buttons, R.drawable.video_call_control_voiceonly, 12, R.string.video_menu_title_voiceonly);
        transferCompleteButton = addButton(buttons, R.drawable.call_btn_transfer, 9, R.string.transfer);
        overflowButton = addButton(buttons, android.R.drawable.ic_menu_more, 13, R.string.accessibility_moreoptions);
        // Chat is a TextView so it can show the unread count next to its icon. Its tag 18 is
        // reported like the tags of the image buttons.
        chatButton = new TextView(getActivity());
        chatButton.setTag(18);
        chatButton.setContentDescription(getString(R.string.accessibility_chatlist));
        chatButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contactcard_chat, 0, 0, 0);
        chatButton.setOnClickListener(this);
        buttons.addView(chatButton);
        hangupButton = addButton(buttons, android.R.drawable.ic_menu_close_clear_cancel, 14, R.string.accessibility_endcall);
        bar.addView(buttons);

        // A tap on the bar's background also goes through onClick. Its tag is null, so it reports
        // nothing but still restarts the hide timer.
        bar.setOnClickListener(this);
        return bar;
    }

    /**
     * Width 0 with weight 1 makes the buttons share the row equally; GONE buttons take no space.
     */
    private ImageButton addButton(LinearLayout row, int icon, int function, int description) {
        ImageButton button = new ImageButton(getActivity());
        button.setImageResource(icon);
        button.setTag(function);
        button.setContentDescription(getString(description));
        button.setOnClickListener(this);
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // refreshState and refreshViews do nothing while getView() is null, so the argument state
        // is applied as soon as the views exist.
        refreshViews();
    }

    @Override
    public void onPause() {
        // Drops a pending hide while the fragment is paused; the next refreshViews or tap posts it
        // again.
        hideHandler.removeCallbacks(hideRunnable);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Any tap, on a button or on the bar itself, postpones hiding by another HIDE_DELAY_MS
        // when the bar has a hide timer.
        restartHideTimer();
        if (view == hideVideoButton || view == swapCameraButton) {
            callControlListener.onMenuCommand(view == hideVideoButton ? 0 : 1);
        } else if (view.getTag() instanceof Integer && callActionListener != null) {
            // The tag is the boxed Integer set in addButton or by setTag(18); unboxing gives the
            // function code.
            callActionListener.onFunctionSelected((Integer) view.getTag());
        }
    }

    /**
     * Rereads the call state from the arguments.
     */
    public final void refreshState() {
        Bundle args = getArguments();
        // With no arguments the buttons keep their last states; with no view there is nothing to
        // update.
        if (args == null || getView() == null) {
            return;
        }
        setHoldSelected(args.getBoolean("isOnHold"));
        setMuteSelected(args.getBoolean("isMuted"));
        setSpeakerSelected(args.getBoolean("isSpeakerOn"));
        setAddVideoEnabled(args.getBoolean("EXTRA_CAN_ADD_VIDEO"));
        transferCompleteButton.setVisibility(args.getBoolean("hasTransferTalkFirst") ? View.VISIBLE : View.GONE);
        // A missing count defaults to -1, which hides the chat button.
        setMessageCount(args.getInt("EXTRA_CHAT_MESSAGE_COUNT", -1));
    }

    /**
     * Shows the bar for the current state, and starts the hide timer when it has one.
     */
    public final void refreshViews() {
        if (getView() == null) {
            return;
        }
        refreshState();
        Bundle args = getArguments();
        // With no arguments the device counts as having one camera, so swap camera stays hidden.
        boolean severalCameras = args != null && args.getBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA");
        swapCameraButton.setVisibility(videoControlsVisible && severalCameras ? View.VISIBLE : View.GONE);
        voiceOnlyButton.setVisibility(videoControlsVisible ? View.VISIBLE : View.GONE);
        // Hide video follows voice only: both appear exactly when the video controls are visible.
        hideVideoButton.setVisibility(voiceOnlyButton.getVisibility());
        // This undoes the GONE set by hideRunnable.
        getView().setVisibility(View.VISIBLE);
        restartHideTimer();
    }

    private void restartHideTimer() {
        // Removing the pending hide first keeps at most one hide queued.
        hideHandler.removeCallbacks(hideRunnable);
        if (hasHideTimer) {
            hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }

    public final void setVideoControlsVisible(boolean visible) {
        // For example, true with EXTRA_HAS_MORE_THAN_ONE_CAMERA false shows voice only and hide
        // video, but not swap camera.
        videoControlsVisible = visible;
        refreshViews();
    }

    public final void setClockText(String text) {
        if (clockText != null) {
            clockText.setText(text);
        }
    }

    /**
     * Levels 0, 1 and 2 show quality images 1, 2 and 3.
     */
    public final void setCallQuality(int level) {
        if (qualityImage == null) {
            return;
        }
        // Any other level leaves the last image in place.
        switch (level) {
            case 0:
                qualityImage.setImageResource(R.drawable.call_quality_1);
                break;
            case 1:
                qualityImage.setImageResource(R.drawable.call_quality_2);
                break;
            case 2:
                qualityImage.setImageResource(R.drawable.call_quality_3);
                break;
            default:
                break;
        }
    }

    /**
     * @param title the button's title; the bar shows the icon and uses the description
     */
    public final void updateAudioSourceButton(int icon, boolean checked, boolean enabled, int title, int description) {
        if (audioButton != null) {
            audioButton.setImageResource(icon);
            audioButton.setSelected(checked);
            audioButton.setEnabled(enabled);
            // -1: no separate description, the title says it
            audioButton.setContentDescription(getString(description > 0 ? description : title));
        }
    }

    public final void setMessageCount(int count) {
        if (chatButton != null) {
            // For example, 3 shows "3", 0 shows the button with no text, and -1 hides it.
            chatButton.setVisibility(count < 0 ? View.GONE : View.VISIBLE);
            chatButton.setText(count > 0 ? String.valueOf(count) : "");
        }
    }

    public final void setMuteSelected(boolean selected) {
        setSelected(muteButton, selected);
    }

    public final void setMuteEnabled(boolean enabled) {
        setEnabled(muteButton, enabled);
    }

    public final void setSpeakerSelected(boolean selected) {
        setSelected(audioButton, selected);
    }

    public final void setSpeakerEnabled(boolean enabled) {
        setEnabled(audioButton, enabled);
    }

    public final void setHoldSelected(boolean selected) {
        setSelected(holdButton, selected);
    }

    public final void setHoldEnabled(boolean enabled) {
        setEnabled(holdButton, enabled);
    }

    public final void setAddVideoEnabled(boolean enabled) {
        setEnabled(addVideoButton, enabled);
    }

    /**
     * Sets all three video buttons together, whether or not they are visible now.
     */
    public final void setVideoButtonsEnabled(boolean enabled) {
        setEnabled(hideVideoButton, enabled);
        setEnabled(swapCameraButton, enabled);
        setEnabled(voiceOnlyButton, enabled);
    }

    /**
     * Overflow and chat follow the call's state; hang-up always stays usable.
     */
    public final void setCallActionsEnabled(boolean enabled) {
        setEnabled(overflowButton, enabled);
        setEnabled(chatButton, enabled);
    }

    public final void setTransferCompleteEnabled(boolean enabled) {
        setEnabled(transferCompleteButton, enabled);
    }

    /**
     * The null check lets setters be called before onCreateView with no effect.
     */
    private static void setSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    private static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Tells the listener of a background call picked; the view's tag holds its call id.
     */
    protected final void onBackgroundCallPicked(View callTag) {
        // Does nothing when no listener is set; callTag is passed on unchanged.
        if (callControlListener != null) {
            callControlListener.onBackgroundCallSelected(callTag);
        }
    }
}
