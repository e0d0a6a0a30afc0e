/*
 * Presents an incoming call as a dialog with answer, video answer and decline controls, driven by
 * intents that carry a call id. onNewIntent registers with the call controller and sets flags that
 * wake the screen and show over the lock screen. It then looks the call up and builds a fresh
 * dialog, dismissing any earlier one. Buttons call the controller's accept or decline methods,
 * then dismissCallAndFinish. Controller callbacks can also end the screen, refresh the shown name
 * and number, or press a control for a Bluetooth action. onDestroy clears the flags, unregisters
 * and dismisses the dialog.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;

import org.belrito.common.ui.R;

public class IncomingCallActivity extends Activity implements ActiveCallsUpdateListener
{

    private static final String TAG = Logger.getTag(IncomingCallActivity.class);
    /**
     * The call shown in the dialog. onCallInfoUpdated compares updates against it, and
     * dismissCallAndFinish sets it to null.
     */
    private Call currentCall;
    /**
     * At most one incoming call dialog exists at a time. A new intent dismisses the previous one
     * before building another, and the field is nulled whenever the dialog is dismissed.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call_layout);
        // The launch intent goes through the same path as later intents, so a first call and a
        // later one build the dialog the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Runs for every intent, before the action check, so the activity receives controller
        // callbacks even when the intent is not a voice call.
        CallController.getInstance().addActiveCallsUpdateListener(this);
        
        if ("action_voice_call".equals(intent.getAction()))
        {
            Logger.log(TAG, "setInCallFlags()");
            // From Android 8.1, activity methods replace the deprecated window flags for waking
            // the screen and showing over the lock screen. The cheek press flag is still set on
            // the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                setTurnScreenOn(true);
                setShowWhenLocked(true);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
            }
            else
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
            }
            // -1 marks a missing call id. setIntent is called only when there is an id, so
            // getIntent keeps the last intent that named a call.
            int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            if (callId != -1)
            {
                setIntent(intent);
                Call incomingCall = CallController.getInstance().getCall(callId);
                // An id the controller does not return a call for leaves the current dialog, if
                // any, untouched.
                if (incomingCall != null)
                {
                    currentCall = incomingCall;
                    // Video controls are offered only when the call is video and video is enabled
                    // in the controller. For example, a video call with video disabled shows the
                    // plain header and accept label, and the video button is hidden.
                    boolean canShowVideo = (incomingCall.isVideo()) && 
                            CallController.getInstance().isVideoEnabled();
                    final CallController callController = CallController.getInstance();
                    
                    if (dialog != null)
                    {
                        dialog.dismiss();
                        dialog = null;
                    }
                    View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.incoming_call, null);

                    // On a phone in landscape the call layout runs horizontally;
                    // onConfigurationChanged keeps it in step afterwards.
                    if (!CallController.getInstance().isTablet() &&
                          (getResources().getConfiguration().orientation == 
                          Configuration.ORIENTATION_LANDSCAPE))
                    {
                        LinearLayout layout = (LinearLayout)view
                                .findViewById(R.id.incomingcall_call_layout);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    ButtonDialog.Builder builder = new ButtonDialog.Builder(this);
                    builder.useIncomingCallTheme()
                            .setCustomView(view);
                    
                    dialog = builder.create();
                    if(dialog != null)
                    {
                        // Back, Home, volume down and app switch are consumed and decline the call
                        // through the same path as a Bluetooth decline. Other keys go on to the
                        // dialog.
                        dialog.setOnKeyListener(new OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface di, int code, KeyEvent event)
                            {
                                switch (code)
                                {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_HOME:
                                case KeyEvent.KEYCODE_VOLUME_DOWN:
                                case KeyEvent.KEYCODE_APP_SWITCH:
                                    onDeclineCallViaBluetooth();
                                    return true;
                                default:
                                    return false;
                                }
                            }
                        });
                        // currentDialog captures the dialog just built, and the final show() uses
                        // it.
                        final Dialog currentDialog = dialog;
                        
                        // The controller answers or declines its incoming call, the one shown here;
                        // an answered call's screen then opens.
                        OnClickListener audioAnswerListener = new OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                callController.acceptIncomingAudioCall();
                                startActivity(callController.getCallIntentHelper().createVoipCallIntent(callId));
                                dismissCallAndFinish();
                            }                            
                        };
                        
                        OnClickListener videoAnswerListener = new OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                callController.acceptIncomingVideoCall();
                                startActivity(callController.getCallIntentHelper().createVoipCallIntent(callId));
                                dismissCallAndFinish();
                            }                            
                        };
                        
                        // Declining starts no other screen; the activity just closes.
                        OnClickListener rejectListener = new OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                callController.declineIncomingCall();
                                dismissCallAndFinish();
                            }                            
                        };
                        
                        String displayName = incomingCall.getDisplayName();
                        String displayNumber = incomingCall.getDisplayNumber();
                        ImageView profileImage = (ImageView) view.findViewById(R.id.incoming_call_avatar);
                        // The controller fills the avatar from the caller's name and number.
                        CallController.getInstance().displayProfileImage(displayName, displayNumber,
                                                                         profileImage);
                        ((TextView) view.findViewById(R.id.incoming_call_name)).setText(displayName);
                        ((TextView) view.findViewById(R.id.incoming_call_number))
                                .setText(displayNumber);
                        TextView headerView = (TextView) view.findViewById(R.id.incoming_call_text);
                        if (canShowVideo)
                        {
                            headerView.setText(R.string.incoming_video_call);
                        }
                        else
                        {
                            headerView.setText(R.string.incoming_call);
                        }
                        
                        RelativeLayout voiceRL = (RelativeLayout) view
                                .findViewById(R.id.audio_call_answer_layout);
                        ((ImageView) voiceRL.findViewById(R.id.incoming_call_button_image))
                                .setImageResource(R.drawable.incomingcall_voice_regular);
                        TextView answerTVVoice = ((TextView) voiceRL
                                .findViewById(R.id.incoming_call_button_text));
                        if (canShowVideo)
                        {
                             answerTVVoice.setText(R.string.btn_call_accept_audio_value);
                        }
                        else
                        {
                            answerTVVoice.setText(R.string.accept);
                        }
                        voiceRL.setOnClickListener(audioAnswerListener);
                        
                        RelativeLayout videoLayout = (RelativeLayout) view
                                .findViewById(R.id.video_call_answer_layout);
                        ((ImageView) videoLayout.findViewById(R.id.incoming_call_button_image))
                                .setImageResource(R.drawable.incomingcall_video_regular);
                        ((TextView) videoLayout.findViewById(R.id.incoming_call_button_text))
                                .setText(R.string.btn_call_accept_video_value);
                        videoLayout.setOnClickListener(videoAnswerListener);
                        // INVISIBLE keeps the video control's space in the layout, unlike GONE.
                        if (!canShowVideo)
                        {
                            videoLayout.setVisibility(View.INVISIBLE);
                        }
                        
                        RelativeLayout rejectRL = (RelativeLayout) view
                                .findViewById(R.id.call_reject_layout);
                        rejectRL.setOnClickListener(rejectListener);

                        // The dialog is shown only after every view and listener has been set.
                        if (currentDialog != null)
                        {
                            currentDialog.show();
                        }
                    }

                }
            }
            // The intent carries no call id
            else
            {
                // An intent without a call id only cancels the ongoing call notification and
                // builds no dialog.
                CallController.getInstance().getAppNotificationManager()
                        .cancelOngoingCallNotification();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Logger.log(TAG, "clearInCallFlags()");
        // Mirrors the setup in onNewIntent, with the same version split, so the screen and
        // lock-screen behaviour does not outlive the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setTurnScreenOn(false);
            setShowWhenLocked(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                           | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                           | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
        // Unregistering stops the controller from calling back into a destroyed activity.
        CallController.getInstance().removeActiveCallsUpdateListener(this);
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Tablets are left as they are. Phones switch the call layout to horizontal in landscape
        // and back to vertical in portrait; other orientation values change nothing.
        if (!CallController.getInstance().isTablet())
        {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
               setDialogOrientation(dialog, LinearLayout.HORIZONTAL);
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                setDialogOrientation(dialog, LinearLayout.VERTICAL);
            }
        }
    }
    
    /**
     * Has no effect when no dialog is showing, e.g. on a rotation after the dialog was dismissed.
     */
    private static void setDialogOrientation(Dialog currentDialog, int newOrientation)
    {
        if ((currentDialog != null) && currentDialog.isShowing())
        {
            LinearLayout layout = (LinearLayout)currentDialog
                    .findViewById(R.id.incomingcall_call_layout);
            layout.setOrientation(newOrientation);
        }
    }
    
    /**
     * Reached from every button, from the incoming call terminated callback and, through the key
     * listener, from the hardware keys. It clears the call and dialog before finishing, so later
     * callbacks find the dialog null and do nothing.
     */
    final void dismissCallAndFinish()
    {
        currentCall = null;
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        finish();
    }
    
    /**
     * Callbacks with empty bodies are ignored by this screen.
     */
    @Override
    public void onWaitingCallTerminated()
    {
    }

    @Override
    public void onIncomingCallTerminated()
    {
        // When the controller reports the incoming call ended, the dialog closes and the activity
        // finishes.
        dismissCallAndFinish();
    }

    @Override
    public void updateCurrentCalls()
    {
    }

    @Override
    public void showDialpadTab()
    {
    }

    @Override
    public void hideDialpadTab()
    {
        
    }

    @Override
    public void showChatTab()
    {
    }
    
    @Override
    public void onCallInfoUpdated(final Call call)
    {
        // Updates apply only while the dialog is showing and only to the call it shows.
        // runOnUiThread runs the text change at once when already on the UI thread, and posts it
        // otherwise.
        if((dialog!= null) && dialog.isShowing())
        {
            // currentDialog pins the dialog seen now, so the posted runnable still has it even if
            // the field is nulled meanwhile.
            final Dialog currentDialog = dialog;
            Logger.log(TAG, "[surfaces][lookup] onCallInfoUpdated incommingCall is showing ");
            if (call.equals(currentCall))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.log(TAG, "[surfaces][lookup] onCallInfoUpdated onUI displayName: " +
                                call.getDisplayName());

                        ((TextView) currentDialog.findViewById(R.id.incoming_call_name))
                                .setText(call.getDisplayName());
                        ((TextView) currentDialog.findViewById(R.id.incoming_call_number))
                                .setText(call.getDisplayNumber());
                    }
                });
            }
        }
    }

    @Override
    public void onAnswerCallViaBluetooth()
    {
        // Clicks the audio answer control, so a Bluetooth answer takes the same path as a tap and
        // answers with audio even for a video call.
        if ((dialog != null) && dialog.isShowing())
        {
            View view = dialog.findViewById(R.id.audio_call_answer_layout);
            performClick(view);
        }
    }

    @Override
    public void onDeclineCallViaBluetooth()
    {
        if ((dialog != null) && dialog.isShowing())
        {
            View view = dialog.findViewById(R.id.call_reject_layout);
            performClick(view);
        }
    }
    
    /**
     * The click is posted to the view's queue rather than run directly, so it runs on the UI
     * thread after the current event. A null view, as findViewById gives for an absent id, is
     * skipped.
     */
    private void performClick(final View view)
    {
        if (view != null)
        {
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    view.performClick();
                }
            });
        }
    }
}
