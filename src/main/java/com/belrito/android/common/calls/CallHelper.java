package com.belrito.android.common.calls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.activity.ButtonDialog;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.OptionItem;
import com.belrito.android.common.activity.OptionsAdapter;
import com.belrito.android.common.activity.view.PhoneNumberEditText;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.common.config.TestNumber;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.StringUtils;
import com.belrito.android.util.UriUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.belrito.client.android.R;

/**
 * A helper for performing different kinds of calls.
 * Call options: 0 call through, 1 call back, 2 mobile, 3 VoIP, 4 ask, 5 video.
 */
public class CallHelper
{

    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;

    public final static String TAG = CallHelper.class.getSimpleName();

    /** Activity instance. */
    private Activity activity;

    /** Progress dialog. */
    private ProgressDialog dialog;

    /**
     * Constructor of the helper class.
     * 
     * @param activity
     *            activity
     */
    public CallHelper(final Activity activity)
    {
        super();

        this.activity = activity;
    }

    /**
     * Performs a voice call using the default outgoing call option.
     * 
     * @param number
     *            phone number
     */
    public void makeVoiceCall(final String number)
    {
        makeVoiceCall(new PhoneNumber(number, null, false), false);
    }

    /**
     * Performs a voice call without automatically choosing a dialing behavior, i.e does the same as
     * makeVoiceCall but shows the dialing options dialog.
     *
     * @param number phone number
     */
    public void makeVoiceCallAsk(final String number)
    {
        makeVoiceCall(new PhoneNumber(number, null, false), 4, false);
    }

    /**
     * Performs a voice call using the default outgoing call option.
     * 
     * @param number
     *            phone number
     * @param conferenceData
     *            conference data
     */
    public void makeVoiceCall(final String number, final ConferenceData conferenceData)
    {
        makeVoiceCall(new PhoneNumber(number, conferenceData, false), false);
    }

    /**
     * Makes the SIP VOIP call without emergency number care.
     * 
     * @param number
     *            phone number
     */
    public void makeVoIPCallBypassEmergencyCheck(final String number)
    {
        // The emergency check is skipped only when VoIP is chosen directly; FAC handling and the
        // other shouldMakeCall checks still run.
        makeVoiceCall(new PhoneNumber(number, null, false), 3, true);
    }

    /**
     * Makes the SIP audio or video VOIP call.
     * 
     * @param number
     *            phone number
     * @param conferenceData
     *            dial in conference data
     */
    public void makeAudioOrVideoCall(final String number, final ConferenceData conferenceData)
    {
        // This always shows the ask dialog with video forced in, regardless of the outgoing
        // option.
        handleAsk(new PhoneNumber(number, conferenceData, false), true);
    }

    /**
     * Performs a voice call to the given URL.
     * 
     * @param number
     *            phone number
     * @param conferenceData
     *            conference data
     */
    public void makeVoiceCallToURL(final String number, final ConferenceData conferenceData)
    {
        PhoneNumber phoneNumber = new PhoneNumber(number, conferenceData, true);

        if (handleFACWhileInMobileCall(phoneNumber))
        {
            return;
        }

        if (!shouldMakeCall(phoneNumber, false))
        {
            return;
        }

        // Only call back, video and VoIP are used directly for URLs. Call through, mobile, ask and
        // any other value show the dialog, which leaves out call through and mobile for URLs. Dual
        // persona is not applied on this path.
        switch (CallSettings.getInstance().getOutgoingCallOption())
        {
            case 1:
                handleCallBack(phoneNumber);
                break;
            case 5:
                makeVideoCall(phoneNumber);
                break;
            case 3:
                handleVoIP(phoneNumber);
                break;
            default:
                handleAsk(phoneNumber, false);
        }
    }

    /**
     * Makes url scheme based call using given call option.
     * 
     * @param number
     *            phone number
     * @param callOption
     *            call option
     */
    public void makeUrlSchemeCall(final String number, final int callOption)
    {
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);

        // If option is not available, ask instead.
        if (getAvalableCallOptions(phoneNumber).contains(callOption))
        {
            if (callOption == 5)
            {
                makeVideoCall(phoneNumber);
            }
            else
            {
                makeVoiceCall(phoneNumber, callOption, false);
            }
        }
        else
        {
            makeVoiceCall(phoneNumber, 4, false);
        }
    }

    /**
     * Call pull to users parked call.
     */
    public void handleCallPull()
    {
        String callPullFac = CallController.getInstance().getFacCallPull();

        if (!TextUtils.isEmpty(callPullFac))
        {
            makeVoiceCall(new PhoneNumber(callPullFac, null, false), getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Parks ongoing call.
     */
    public void handleCallPark()
    {
        String callParkFac = CallController.getInstance().getFacCallPark();

        if (!TextUtils.isEmpty(callParkFac))
        {
            // Park always uses VoIP, regardless of the user's outgoing option. An empty FAC does
            // nothing.
            makeVoiceCall(new PhoneNumber(callParkFac, null, false), 3, false);
        }
    }

    /**
     * Retrieves a parked call.
     */
    public void handleCallParkRetrieve()
    {
        String callParkRetrieveFac = CallController.getInstance().getFacCallRetrieve();

        if (!TextUtils.isEmpty(callParkRetrieveFac))
        {
            makeVoiceCall(new PhoneNumber(callParkRetrieveFac, null, false), getCallOptionForCallPullRetrieve(), false);
        }
    }


    /**
     * Performs a "native" mobile voice call.
     * 
     * @param number
     *            phone number
     */
    public void makeMobileCall(final String number)
    {
        // Without telephony support or call permission this does nothing and gives no message.
        if (hasMobileCapabilities())
        {
            makeVoiceCall(new PhoneNumber(number, null, false), 2, false);
        }
    }

    /**
     * Performs test voice call.
     */
    public void handleTestCall()
    {
        // The chooser appears only when video is enabled. Otherwise the test call is a VoIP voice
        // call.
        if (CallController.getInstance().isVideoEnabled())
        {
            showTestCallTypeChooser();
        }
        else
        {
            handleTestCall(false);
        }
    }

    private boolean isActivityFinishing()
    {
        // A null activity counts as finishing, so dialog-building methods return early.
        return activity == null || activity.isFinishing();
    }

    /**
     * Shows a chooser between a voice and a video test call.
     */
    private void showTestCallTypeChooser()
    {
        if (isActivityFinishing())
        {
            return;
        }

        ArrayList<OptionItem> items = new ArrayList<OptionItem>();
        items.add(new OptionItem(activity.getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
        items.add(new OptionItem(activity.getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL,
                (byte) 0));
        final OptionsAdapter adapter = new OptionsAdapter(activity, items);

        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setCustomView(list).setCancelable(true).setCanceledOnTouchOutside();
        final ButtonDialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Values are the CONTACT_COMMAND constants, not call options. The dialog closes
                // after any item is tapped.
                switch (adapter.getItem(position).getId())
                {
                    case CONTACT_COMMAND_CALL:
                        handleTestCall(false);
                        break;
                    case CONTACT_COMMAND_VIDEO_CALL:
                        handleTestCall(true);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Performs test voice call.
     * 
     * @param videoCall
     *            video call
     */
    private void handleTestCall(boolean videoCall)
    {
        String number = getTestNumber();
        int callOption;

        if (videoCall)
        {
            callOption = 5;
        }
        else
        {
            callOption = 3;
        }

        makeEchoCall(number, callOption);
    }

    /**
     * Returns matching test number for current devices language.
     * If locale does not match the first test number is returned or empty string if not available.
     * 
     * @return test number
     */
    private String getTestNumber()
    {
        ArrayList<TestNumber> testNumberList = CallController.getInstance().getUCConfiguration().getTestNumbers();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            LocaleList locales = CallController.getInstance().getContext().getResources().getConfiguration()
                    .getLocales();
            // Device locales are tried in preference order, and for each one every test number.
            // For example, with device [de, en] and numbers [en, de], the de number is chosen.
            for (int i = 0; i < locales.size(); i++)
            {
                Locale locale = locales.get(i);

                for (TestNumber testNumber : testNumberList)
                {
                    if (isLocaleMatch(testNumber, locale))
                    {
                        return testNumber.getNumber();
                    }
                }
            }
        }
        else
        {
            // Before N only the primary locale is compared.
            Locale locale = CallController.getInstance().getContext().getResources().getConfiguration().locale;

            for (TestNumber testNumber : testNumberList)
            {
                if (isLocaleMatch(testNumber, locale))
                {
                    return testNumber.getNumber();
                }
            }
        }

        // With no locale match the first configured number is used. With no numbers at all the
        // result is "".
        return testNumberList.isEmpty() ? "" : testNumberList.get(0).getNumber();
    }

    /**
     * Matches device locale language to test number language code.
     * 
     * @param testNumber
     *            test number
     * @param locale
     *            device language
     * @return true if matches
     */
    private boolean isLocaleMatch(TestNumber testNumber, Locale locale)
    {
        boolean isMatch = false;
        try
        {
            // Both sides go through Locale.getLanguage, so case differences such as "EN" against
            // "en" still match. Any exception, e.g. a null code, counts as no match.
            isMatch = (new Locale(testNumber.getLanguageCode()).getLanguage()).equals(locale.getLanguage());
        }
        catch (Exception ignored)
        {
        }
        return isMatch;
    }

    /**
     * Performs a voice call using the default outgoing call option.
     *
     * @param phoneNumber
     *            phone number
     * @param turnedOffEmergencyCheck
     *            if check for emergency number should be bypassed
     */
    private void makeVoiceCall(PhoneNumber phoneNumber, boolean turnedOffEmergencyCheck)
    {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        makeVoiceCall(phoneNumber, callOption, turnedOffEmergencyCheck);
    }

    /**
     * Performs a voice call with the given call option.
     * 
     * @param number
     *            phone number
     * @param callOption
     *            call option
     * @param turnedOffEmergencyCheck
     *            if check for emergency number should be bypassed
     */
    private void makeVoiceCall(final PhoneNumber number,
            final int callOption,
            final boolean turnedOffEmergencyCheck)
    {
        // A FAC code dialled during a native call is forced to VoIP before any other rule,
        // including the emergency check.
        if (handleFACWhileInMobileCall(number))
        {
            return;
        }

        // Dual persona handling for mobile, call through and call back calls.
        if (CallController.getInstance().getUCConfiguration().isDualPersonaEnabled()
                && ((callOption == 2) || (callOption == 0)
                || (callOption == 1)))
        {
            // With no own number the user is warned, but the call still goes ahead with the chosen
            // option.
            if (TextUtils.isEmpty(CallSettings.getInstance().getOwnPhoneNumber()))
            {
                Toast.makeText(activity, activity.getString(R.string.please_configure_my_telephone_number_to_use),
                        Toast.LENGTH_LONG).show();
            }
            else if (BasePreferences.getDualPersonaMode() == 3)
            {
                showDualPersonaAskDialog(number, callOption);
                return;
            }
        }

        if (!shouldMakeCall(number, turnedOffEmergencyCheck))
        {
            return;
        }
        switch (callOption)
        {
            case 4:
                handleAsk(number, false);
                break;
            case 0:
                handleCallThrough(number);
                break;
            case 1:
                handleCallBack(number);
                break;
            case 2:
                handleMobile(number);
                break;
            case 5:
                makeVideoCall(number);
                break;
            case 3:
                handleVoIP(number);
                break;
            default:
                break;
        }
    }

    /**
     * Performs a "echo" voice call.
     * 
     * @param number
     *            phone number
     * @param callOption
     *            call option
     */
    private void makeEchoCall(final String number, final int callOption)
    {
        // Test calls skip FAC handling, dual persona and shouldMakeCall. The video path still runs
        // shouldMakeCall inside makeVideoCall.
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);

        switch (callOption)
        {
            case 4:
                handleAsk(phoneNumber, false);
                break;
            case 0:
                handleCallThrough(phoneNumber);
                break;
            case 1:
                handleCallBack(phoneNumber);
                break;
            case 2:
                handleMobile(phoneNumber);
                break;
            case 5:
                // The next VoIP or video call is marked as a test (echo) call.
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                makeVideoCall(phoneNumber);
                break;
            case 3:
                CallController.getInstance().getVoipManager().setNextCallIsEcho();
                handleVoIP(phoneNumber);
                break;
            default:
                break;
        }
    }

    /**
     * Filters FAC number from call options and forwards the call should the user have it set to another option than
     * VoIP.
     * Returns true if handling the FAC number succeeded.
     * 
     * @param phoneNumber
     *            phone number
     * @return boolean if a FAC number was handled
     */
    private boolean handleFACWhileInMobileCall(PhoneNumber phoneNumber)
    {
        CallController callController = CallController.getInstance();
        // All five conditions must hold. When this returns true the call has already been handed
        // to VoIP, and callers must stop without running shouldMakeCall.
        if (callController.isSipActive() && callController.isSipConnected() &&
                callController.getUCConfiguration().isVoipEnabled() && callController.isNativeCallInProgress()
                && isFACNumber(phoneNumber.number))
        {
            // While in a mobile call we want to allow users to use FAC.
            // Because BroadWorks makes decision of a call being a FAC-call or not by looking at the
            // originators number, we have to ignore the user setting and force VoIP.
            handleVoIP(phoneNumber);
            return true;
        }
        return false;
    }

    /**
     * Whether number is FAC based on prefix.
     * 
     * @param number number
     * @return true if its FAC number, false otherwise
     */
    public static boolean isFACNumber(String number)
    {
        // For example, "*72" and "#31#" are FAC numbers; null and "" are not.
        return !TextUtils.isEmpty(number) && (number.startsWith("#") || number.startsWith("*"));
    }

    /** Performs call to voicemail. */
    public void makeVoicemailCall()
    {
        String voicemailNumber = CallController.getInstance().getUCConfiguration().getVoicemailNumber();
        if (!TextUtils.isEmpty(voicemailNumber))
        {
            makeVoiceCall(voicemailNumber);
        }
    }

    /**
     * Makes a video call.
     * 
     * @param number number
     */
    public void makeVideoCall(String number)
    {
        makeVideoCall(new PhoneNumber(number, null, false));
    }

    /**
     * Makes a video call.
     * 
     * @param number number
     * @param conferenceData conferenceData
     */
    public void makeVideoCall(String number, ConferenceData conferenceData)
    {
        makeVideoCall(new PhoneNumber(number, conferenceData, false));
    }

    /**
     * Makes a video call.
     * 
     * @param phoneNumber phone number
     */
    private void makeVideoCall(PhoneNumber phoneNumber)
    {
        // Permission is checked before SIP state, so a user without camera or audio permission
        // sees the permission message even when SIP is inactive.
        if (!DeviceCapabilities.hasVideoPermissions())
        {
            String modules = activity.getString(R.string.permission_group_camera) + ", " + activity.getString(
                    R.string.permission_group_audio);
            Toaster.show(activity, String.format(activity.getString(R.string.permission_error), modules));
        }
        else if (!CallController.getInstance().isSipActive())
        {
            Toaster.show(activity, activity.getString(R.string.voip_over_celluar_disabled));
        }
        else if (!handleFACWhileInMobileCall(phoneNumber) && shouldMakeCall(phoneNumber, false))
        {
            new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number)).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns the call option for call pull and retrieve.
     * 
     * @return int call option
     */
    private int getCallOptionForCallPullRetrieve()
    {
        // Mobile is never used directly for pull or retrieve; the user is asked instead. FAC codes
        // are also excluded from the mobile option in the dialog.
        int callOption = CallSettings.getInstance().getOutgoingCallOption();

        // If the default option is mobile, ask instead.
        if (callOption == 2)
        {
            callOption = 4;
        }

        return callOption;
    }

    /**
     * Checks whether a call should be made or not. Logic for all different types of call.
     * 
     * @param phoneNumber phone number
     * @param turnedOffEmergencyCheck if emergency check is turned off, e.g force VOIP or on long click
     * @return true should make call
     */
    private boolean shouldMakeCall(PhoneNumber phoneNumber, boolean turnedOffEmergencyCheck)
    {
        boolean shouldMakeCall = true;

        CallController callController = CallController.getInstance();
        final String number = phoneNumber.number;

        // The localised "unknown" caller label, matched without case, is rejected just like an
        // empty number.
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(activity.getString(R.string.call_unknown)))
        {
            Toaster.show(activity, activity.getString(R.string.please_enter_number));
            shouldMakeCall = false;
        }
        else if (callController.isNativeCallInProgress())
        {
            if (!callController.getXsiCallManager().hasCall())
            {
                shouldMakeCall = false;
                Toaster.show(activity, activity.getString(R.string.maximum_number_of_calls_reached));
            }
        }
        else if (callController.getSipCallManager().hasAtLeastTwoCalls())
        {
            shouldMakeCall = false;
            Toaster.show(activity, activity.getString(R.string.maximum_number_of_calls_reached));
        }
        else if (callController.getUCConfiguration().isEmergencyNumber(number) && !turnedOffEmergencyCheck)
        {
            if (callController.getUCConfiguration().shouldUseVoipForEmergency())
            {
                tryToMakeVoIPCall(phoneNumber);
            }
            else if (callController.canCallEmergencyNumbers())
            {
                Call911Manager.prepopulateNativeDialer(activity, number);
            }
            else if (callController.getUCConfiguration().shouldUseVoipForEmergencyFallback())
            {
                tryToMakeVoIPCall(phoneNumber);
            }
            else
            {
                // fail if can't call number
                String dialingBehavior = callController.getUCConfiguration().getEmergencyDialingBehavior();
                if ("native-dialer".equals(dialingBehavior))
                {
                    Call911Manager.prepopulateNativeDialer(activity, number);
                }
                else // use dialog
                {
                    Intent intent = new Intent(activity, DialogActivity.class);
                    intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "EMERGENCY_DIALOG");
                    intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                    activity.startActivity(intent);
                }
            }

            // Every emergency branch returns false because the call, if any, has already been
            // started above.
            shouldMakeCall = false;
        }

        return shouldMakeCall;
    }

    private void tryToMakeVoIPCall(PhoneNumber phoneNumber)
    {
        if (CallController.getInstance().isSipConnected())
        {
            handleVoIP(phoneNumber);
        }
        else
        {
            // Without a SIP connection the emergency number gets only this toast; it is not
            // retried on another route.
            Toast.makeText(activity, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates dialog to get user own number from which the call should be made.
     * 
     * @param calledParty
     *            calledParty
     */
    private void createOwnNumberDialog(final String calledParty)
    {
        if (isActivityFinishing())
        {
            return;
        }

        final PhoneNumberEditText input = new PhoneNumberEditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phonenumber);

        LinearLayout content = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int offsetTopBottom = ContactUtils.getDimenPx(activity, R.dimen.viewOffsetMedium);
        content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
        content.addView(input, params);

        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setTitleById(R.string.text_please_input_number).setCustomView(content)
                .setCancelable(true)
                .setPositiveButton(R.string.text_call, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String callingParty = input.getText().toString();
                        // Empty input starts no call; the keyboard is still hidden.
                        if (!TextUtils.isEmpty(callingParty))
                        {
                            // Prefix numbers starting with '1' with '+'.
                            if (callingParty.charAt(0) == '1')
                            {
                                callingParty = "+" + callingParty;
                            }

                            // Save the number if we are set to save it.
                            if (CallController.getInstance().getUCConfiguration().isOwnNumberSaveEnabled())
                            {
                                CallSettings.getInstance().setOwnPhoneNumber(callingParty);
                            }

                            new CallThroughTask(callingParty, calledParty).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        ContactUtils.hideKeyboard(activity, input);
                    }
                }).create().show();
    }

    /**
     * Shows a dialog which asks the user to choose between possible outgoing call options.
     * 
     * @param phoneNumber phone number
     * @param enableVideo Force adding to Video button
     */
    private void handleAsk(final PhoneNumber phoneNumber, final boolean enableVideo)
    {
        if (isActivityFinishing())
        {
            return;
        }

        ArrayList<OptionItem> items = new ArrayList<OptionItem>();

        CallSettings callSettings = CallSettings.getInstance();

        // Add VoIP
        if (isVoIPCallOptionAvailable())
        {
            items.add(new OptionItem(activity.getString(R.string.callsettings_broadworks_option_voip), 3));

            if (CallController.getInstance().isVideoEnabled())
            {
                final String voicemailNumber = CallController.getInstance().getUCConfiguration().getVoicemailNumber();
                // Video is offered only when the number is the voicemail number or the caller
                // forces it, and both require VoIP to be available.
                if ((!TextUtils.isEmpty(voicemailNumber) && voicemailNumber.equals(phoneNumber.number)) || enableVideo)
                {
                    items.add(new OptionItem(activity.getString(R.string.contextmenu_videocall), 5));
                }
            }
        }

        // Add Call-Back
        if (isCallBackCallOptionAvailable(callSettings))
        {
            items.add(new OptionItem(activity.getString(R.string.callsettings_broadworks_option_call_back), 1));
        }

        // Add Call-Through
        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings))
        {
            items.add(new OptionItem(activity.getString(R.string.callsettings_broadworks_option_call_through), 0));
        }

        // Add mobile option based on device capabilities
        if (isMobileCallOptionAvailable(phoneNumber))
        {
            items.add(new OptionItem(activity.getString(R.string.callsettings_broadworks_option_mobile), 2));
        }

        // If every option is unavailable, the user gets a toast and no dialog is shown.
        if (items.isEmpty())
        {
            Toaster.show(activity, activity.getString(R.string.no_calling_options_available));
            return;
        }

        // Build the dialog
        final OptionsAdapter adapter = new OptionsAdapter(activity, items);

        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setTitleById(R.string.callsettings_broadworks_dialing_service_title).setCustomView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside();
        final ButtonDialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                CallController.getInstance().dismissDialogWithProximityChange(dialog);
                int action = adapter.getItem(position).getId();
                // The choice goes back through makeVoiceCall with the emergency check on, so FAC
                // handling, dual persona and shouldMakeCall run again. Ask (4) is never listed, so
                // this cannot recurse into the dialog.
                makeVoiceCall(phoneNumber, action, false);
            }
        });
        // Cancelling must also go through the controller, so the proximity state set when the
        // dialog was shown is undone.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                CallController.getInstance().dismissDialogWithProximityChange(dialog);
            }
        });
        CallController.getInstance().showDialogWithProximityChange(dialog);
    }

    /**
     * Returns available outgoing call options with given phone number.
     *
     * @param phoneNumber phone number
     * @return list of call options for given number
     */
    private ArrayList<Integer> getAvalableCallOptions(final PhoneNumber phoneNumber)
    {
        // The checks mirror handleAsk, but video is added whenever VoIP is available and video is
        // enabled, with no voicemail condition.
        ArrayList<Integer> availableCallOptions = new ArrayList<Integer>();

        CallSettings callSettings = CallSettings.getInstance();

        // Add VoIP
        if (isVoIPCallOptionAvailable())
        {
            availableCallOptions.add(3);
            if (CallController.getInstance().isVideoEnabled())
            {
                availableCallOptions.add(5);
            }
        }

        // Add Call-Back
        if (isCallBackCallOptionAvailable(callSettings))
        {
            availableCallOptions.add(1);
        }

        // Add Call-Through
        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings))
        {
            availableCallOptions.add(0);
        }

        // Add mobile option based on device capabilities
        if (isMobileCallOptionAvailable(phoneNumber))
        {
            availableCallOptions.add(2);
        }

        return availableCallOptions;
    }

    /**
     * Checks call settings if VoIP should be available.
     * 
     * @return boolean true if available.
     */
    private boolean isVoIPCallOptionAvailable()
    {
        CallController callController = CallController.getInstance();
        // VoIP is not offered while a native call is in progress or an XSI call exists.
        return DeviceCapabilities.hasVoipPermissions() && callController.isSipActive()
                && !callController.isNativeCallInProgress() && !callController.getXsiCallManager().hasCall()
                && callController.getUCConfiguration().isVoipEnabled();
    }

    /**
     * Checks call settings if CallThrough should be available.
     * 
     * @param phoneNumber phone number
     * @param callSettings callSettings
     * @return boolean true if available.
     */
    private boolean isCallThroughCallOptionAvailable(final PhoneNumber phoneNumber, CallSettings callSettings)
    {
        CallController callController = CallController.getInstance();
        return DeviceCapabilities.hasCallPermissions() && callSettings.canCallThrough()
                && callController.getUCConfiguration().isCallThroughEnabled() && !phoneNumber.isURL;
    }

    /**
     * Checks call settings if CallBack should be available.
     * 
     * @param callSettings callSettings
     * @return boolean true if available.
     */
    private boolean isCallBackCallOptionAvailable(CallSettings callSettings)
    {
        CallController callController = CallController.getInstance();
        return callSettings.canCallBack() && callController.getUCConfiguration().isCallBackEnabled();
    }

    /**
     * Checks call settings if Mobile option should be available.
     * 
     * @param phoneNumber phone number
     * @return boolean true if available.
     */
    private boolean isMobileCallOptionAvailable(final PhoneNumber phoneNumber)
    {
        CallController callController = CallController.getInstance();
        // FAC codes and URL numbers are never offered as mobile calls.
        return hasMobileCapabilities() && !callController.getXsiCallManager().hasCall() &&
                !isFACNumber(phoneNumber.number) &&
                callController.getUCConfiguration().isMobileEnabled() && !phoneNumber.isURL;
    }

    /**
     * Checks if the device has telephony capabilities.
     * 
     * @return boolean true if available.
     */
    private boolean hasMobileCapabilities()
    {
        CallController callController = CallController.getInstance();
        boolean isMobile = DeviceCapabilities.hasCallPermissions();
        // PHONE_TYPE_NONE means the device has no voice radio, so a mobile call is not possible.
        boolean hasMobilityService =
                ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                        .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return isMobile && hasMobilityService
                && callController.getUCConfiguration().isMobileServiceEnabled();
    }

    /**
     * Performs a "call through" call to the given destination. If the own number is not known, the user is asked
     * for it first.
     * 
     * @param phoneNumber phone number
     */
    private void handleCallThrough(final PhoneNumber phoneNumber)
    {
        if (!DeviceCapabilities.hasCallPermissions())
        {
            Toaster.show(activity, String.format(activity.getString(R.string.permission_error),
                    activity.getString(R.string.permission_group_calls)));
            return;
        }

        final String callingParty = CallSettings.getInstance().getOwnPhoneNumber();
        String calledParty = phoneNumber.number;
        if (TextUtils.isEmpty(calledParty))
        {
            Toaster.show(activity, activity.getString(R.string.call_establish_failure));
            return;
        }
        ConferenceData conferenceData = phoneNumber.conferenceData;
        // A conference number is replaced by its access number, refreshing once if that is empty.
        // A '#' is appended if none is present, e.g. "5551000" becomes "5551000#".
        if (conferenceData != null && conferenceData.isConferenceNumber(calledParty))
        {
            calledParty = conferenceData.getAccessNumber();
            if (TextUtils.isEmpty(calledParty))
            {
                conferenceData.refresh();
                calledParty = conferenceData.getAccessNumber();
            }
            if (!calledParty.contains("#"))
            {
                calledParty += "#";
            }
        }
        // Separators are stripped after taking the user part, e.g. "555-123 4" becomes "5551234".
        // Pause and wait characters survive this step.
        calledParty = UriUtils.getUserPart(calledParty);
        calledParty = PhoneNumberUtils.stripSeparators(calledParty);
        if (!TextUtils.isEmpty(callingParty))
        {
            String callingPartyFormatted = PhoneNumberUtils.stripSeparators(callingParty);
            // Prefix numbers starting with '1' with '+'.
            if (callingPartyFormatted.charAt(0) == '1')
            {
                callingPartyFormatted = "+" + callingPartyFormatted;
            }
            new CallThroughTask(callingPartyFormatted, calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            // With no stored own number the user is asked for one, and the dialog continues the
            // call through with the already cleaned called party.
            createOwnNumberDialog(calledParty);
        }
    }

    /**
     * Performs a call using VoIP.
     * 
     * @param phoneNumber phone number
     */
    private void handleVoIP(final PhoneNumber phoneNumber)
    {
        // The same camera-and-audio message is shown for voice VoIP calls.
        if (!DeviceCapabilities.hasVoipPermissions())
        {
            String modules = activity.getString(R.string.permission_group_camera) + ", " + activity.getString(
                    R.string.permission_group_audio);
            Toaster.show(activity, String.format(activity.getString(R.string.permission_error), modules));
        }
        else if (!CallController.getInstance().isSipActive())
        {
            Toaster.show(activity, activity.getString(R.string.voip_over_celluar_disabled));
            // Falling back to ask cannot loop, because isVoIPCallOptionAvailable also requires SIP
            // to be active, so VoIP is not offered again.
            handleAsk(phoneNumber, false);
        }
        else
        {
            new VoIPCallStartTask(false, phoneNumber, isFACNumber(phoneNumber.number))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows dialog where user is asked to select dual persona mode.
     * 
     * @param phoneNumber    Phone Number
     * @param callOption     Call option
     */
    private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, final int callOption)
    {
        if (isActivityFinishing())
        {
            return;
        }

        CallSettings callSettings = CallSettings.getInstance();

        // 0 business number, 1 personal number, 2 hidden number
        ArrayList<OptionItem> items = new ArrayList<OptionItem>();
        items.add(new OptionItem(String.format(activity.getString(R.string.dual_persona_business), CallController
                .getInstance().getBusinessPhoneNumber()), 0));
        items.add(new OptionItem(String.format(activity.getString(R.string.dual_persona_personal), callSettings
                .getOwnPhoneNumber()), 1));
        items.add(new OptionItem(activity.getString(R.string.dual_persona_hidden_number), 2));

        final OptionsAdapter adapter = new OptionsAdapter(activity, items);

        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        ButtonDialog.Builder builder = new ButtonDialog.Builder(activity);
        builder.setTitleById(R.string.callsettings_dual_persona_dialog_title).setCustomView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside();
        final ButtonDialog dialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int action = adapter.getItem(position).getId();
                new DualPersonaCallTask(phoneNumber, callOption, action).execute();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Performs a "mobile" call by using the native mobile phone
     * application of the device.
     * 
     * @param phoneNumber phone number
     */
    private void handleMobile(final PhoneNumber phoneNumber)
    {

        if (!DeviceCapabilities.hasCallPermissions())
        {
            Toaster.show(activity, String.format(activity.getString(R.string.permission_error),
                    activity.getString(R.string.permission_group_calls)));
        }
        else
        {
            String calledParty = phoneNumber.number;
            ConferenceData conferenceData = phoneNumber.conferenceData;
            if (conferenceData != null && conferenceData.isConferenceNumber(calledParty))
            {
                calledParty = conferenceData.getAccessNumber();
                if (TextUtils.isEmpty(calledParty))
                {
                    conferenceData.refresh();
                    calledParty = conferenceData.getAccessNumber();
                }
                if (!calledParty.contains("#"))
                {
                    calledParty += "#";
                }
            }
            // Replace ; with , before dialing.
            calledParty = calledParty.replace(";", ",");
            calledParty = UriUtils.getUserPart(calledParty);
            calledParty = PhoneNumberUtils.stripSeparators(calledParty);
            try
            {
                activity.startActivity(IntentFactory.createDialIntent(calledParty));
            }
            catch (ActivityNotFoundException activityException)
            {
                Toast.makeText(activity,
                        R.string.callsettings_broadworks_mobility_mobile_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Performs a "call back" call.
     * 
     * @param calledParty Called party.
     */
    private void handleCallBack(final PhoneNumber calledParty)
    {
        // Call back has no permission or number check here. An empty number fails inside the task.
        new CallBackTask(calledParty).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows progress dialog.
     * 
     * @param textId resource id
     */
    private void showProgressDialog(int textId)
    {
        // The dialog is not shown once the activity is gone. dismissProgressDialog acts only on
        // the dialog currently held in the field.
        if (isActivityFinishing())
        {
            return;
        }

        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(textId));
        dialog.show();
    }

    /** Dismisses the progress dialog if it is visible. */
    private void dismissProgressDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * Internal phone number holder.
     */
    private static class PhoneNumber
    {
        /** The number. */
        private String number;

        /** Information about call numbers associated to the conference. */
        private ConferenceData conferenceData;
        
        /** Is the number an URL. */
        private boolean isURL;

        /**
         * Constructor for phone number.
         * 
         * @param number number
         * @param data conference data
         * @param isURL Is given number an URL
         */
        public PhoneNumber(final String number, ConferenceData data, final boolean isURL)
        {
            this.number = number;
            this.conferenceData = data;
            this.isURL = isURL;
        }
    }

    /**
     * Performs "Call Back" asynchronously.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void>
    {
        /** Called party. */
        private PhoneNumber phoneNumber;

        /**
         * Constructor for async task. Initializes called party number.
         * 
         * @param phoneNumber Called party number.
         */
        public CallBackTask(final PhoneNumber phoneNumber)
        {
            this.phoneNumber = phoneNumber;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute()
        {
            showProgressDialog(R.string.callsettings_broadworks_mobility_callback_performing);
        }

        /**
         * {@inheritDoc}
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            CallController controller = CallController.getInstance();
            ConferenceData conferenceData = phoneNumber.conferenceData;
            String calledParty = phoneNumber.number;
            if (conferenceData != null && conferenceData.isConferenceNumber(calledParty))
            {
                // Call back prefers the conference dial string. After a refresh it falls back to
                // the access number, not the dial string.
                calledParty = conferenceData.getDialString();
                if (TextUtils.isEmpty(calledParty))
                {
                    conferenceData.refresh();
                    calledParty = conferenceData.getAccessNumber();
                }
            }

            // This runs in the opposite direction to call through: commas become semicolons and
            // the split is on ';'.
            calledParty = calledParty.replace(",", ";");

            String[] numberWaitingParts = calledParty.split(";");
            String numberToCall;
            String confid = null;
            String pw = null;

            // check that numberWaitingParts has something
            if (numberWaitingParts.length <= 0)
            {
                Toaster.show(activity, activity.getString(R.string.call_establish_failure));
                return null;
            }
            else
            {
                // get number to call
                numberToCall = numberWaitingParts[0];
            }

            // get possible conference id
            if (numberWaitingParts.length > 1)
            {
                confid = numberWaitingParts[1];
                // clean hash from confid
                if (!TextUtils.isEmpty(confid) && confid.endsWith("#"))
                {
                    // Only one trailing '#' is removed: "777#" becomes "777" and "777##" becomes
                    // "777#".
                    confid = confid.substring(0, confid.length() - 1);
                }
            }

            // get possible password
            if (numberWaitingParts.length > 2)
            {
                pw = numberWaitingParts[2];
                // clean hash from password
                if (!TextUtils.isEmpty(pw) && pw.endsWith("#"))
                {
                    pw = pw.substring(0, pw.length() - 1);
                }
            }

            // A value containing '@' is treated as an address and passed on unchanged. Everything
            // else is reduced to dialable characters.
            if (!numberToCall.contains("@"))
            {
                // If the number does not contain '@' it is a phone number.
                // In that case we must format it and strip hyphens and spaces.
                numberToCall = PhoneNumberUtils.stripSeparators(UriUtils.getUserPart(numberToCall));
            }

            try
            {
                // "Other" is the default when no conference data is found or its type is empty. In
                // that case the conference details are not sent.
                String broadWorksConferenceType = "Other";
                if (conferenceData == null && !TextUtils.isEmpty(confid))
                {
                    // get conference information
                    conferenceData = CallController.getInstance().getConferenceData(numberToCall, confid, pw);
                }
                if (conferenceData != null)
                {
                    String type = conferenceData.getType();
                    if (!TextUtils.isEmpty(type))
                    {
                        broadWorksConferenceType = type;
                    }
                }
                // With no conference id this is a plain callback. With type "Other" or a server
                // not above version 20, it is a plain callback to the number and the user is told
                // conference details were not used. Otherwise the id and password are sent, and
                // the last flag is true only for type "UVS".
                if (TextUtils.isEmpty(confid))
                {
                    controller.getXsiRequestManager().requestCallback(numberToCall);
                    Toaster.show(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_success));
                }
                else if ("Other".equalsIgnoreCase(broadWorksConferenceType)
                        || !CallSettings.getInstance().isBroadWorksVersionAbove20())
                {
                    // if broadworks version is older than 20
                    controller.getXsiRequestManager().requestCallback(numberToCall);
                    Toaster.show(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
                }
                else
                {
                    controller.getXsiRequestManager().requestCallbackWithOptions(numberToCall, confid, pw,
                            "UVS".equalsIgnoreCase(broadWorksConferenceType));
                    Toaster.show(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_success));
                }
            }
            catch (XsiException e)
            {
                Toaster.show(activity, activity.getString(R.string.callsettings_broadworks_mobility_callback_error));
            }
            return null;
        }

        /**
         * Called when dialing is done.
         * 
         * @see android.os.AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result)
        {
            dismissProgressDialog();
        }
    }

    /**
     * Performs "Call Through" asynchronously.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void>
    {
        /** Calling party. */
        private String callingParty;

        /** Called party. This may contain extension number and password as well. */
        private String calledParty;

        /**
         * Constructor for async task. Initializes calling and called party numbers.
         * 
         * @param callingParty calling party
         * @param calledParty called party
         */
        public CallThroughTask(final String callingParty, final String calledParty)
        {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            showProgressDialog(R.string.callsettings_broadworks_mobility_callthrough_performing);
        }

        /**
         * {@inheritDoc}
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                CallController controller = CallController.getInstance();

                // Replace ; with , so both separate the number parts.
                calledParty = calledParty.replace(";", ",");

                String[] numberWaitingParts = calledParty.split(",");
                String numberToCall;

                // check that numberWaitingParts has something
                if (numberWaitingParts.length <= 0)
                {
                    Toaster.show(activity, activity.getString(R.string.call_establish_failure));
                    return null;
                }
                else
                {
                    // get number to call
                    numberToCall = numberWaitingParts[0];
                }

                // The server returns the number to dial in place of the first part. The remaining
                // parts stay in the dial string as comma pauses. For example, "5551234,777#" with
                // a server reply of X gives "X,777#".
                String realCalledParty = controller.getXsiRequestManager().makeCallRequest(callingParty,
                        numberToCall);
                // Replace the number part with the one returned by the server, keeping the rest.
                realCalledParty = calledParty.replaceFirst(Pattern.quote(numberToCall), realCalledParty);

                // Start a call to the mobile side.
                try
                {
                    activity.startActivity(IntentFactory.createDialIntent(realCalledParty));
                }
                catch (ActivityNotFoundException e)
                {
                    Toaster.show(activity, activity.getString(R.string.feature_not_supported));
                }
            }
            catch (XsiException e)
            {
                // If something fails during the WebService connection
                // we must inform it to user.
                Toaster.show(activity, activity.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
            }
            return null;
        }

        /**
         * Called when dialing is done.
         * 
         * @see android.os.AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result)
        {
            dismissProgressDialog();
        }
    }

    /**
     * Async task for handling VoIP call starting.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean>
    {
        /** Whether is VoIP call video call. */
        private boolean isVideo;

        /** Phone number. */
        private PhoneNumber phoneNumber;

        /** Whether the phone number is FAC. */
        private boolean isFAC;

        /**
         * Creates new instance of task for SIP call.
         *
         * @param isVideo
         *            video call, true if is video call
         * @param phoneNumber
         *            phone number
         * @param isFAC
         *            FAC code, true if number is FAC number
         */
        public VoIPCallStartTask(boolean isVideo, PhoneNumber phoneNumber, boolean isFAC)
        {
            this.phoneNumber = phoneNumber;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Logger.d(TAG, "VoIPCallStartTask::onPreExecute");
            showProgressDialog(R.string.please_wait);
        }

        /**
         * {@inheritDoc}
         *
         * @see android.os.AsyncTask#doInBackground(Object[])
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Logger.d(TAG, "VoIPCallStartTask::doInBackground");
            final boolean isSipConnected = CallController.getInstance().isSipConnected();
            if (isSipConnected)
            {
                // doInBackground returns right after starting this thread, so onPostExecute
                // dismisses the progress dialog once the connection check is done, not when the
                // SIP call is set up. Errors inside this thread only show a toast.
                new Thread("OnOutgoingCallThread")
                {
                    @Override
                    public void run()
                    {
                        Logger.d(TAG, "VoIPCallStartTask in OnOutgoingCallThread");
                        SipCallManager sipCallManager = CallController.getInstance().getSipCallManager();

                        String originalNumber = phoneNumber.number;
                        // The test-call flag is taken from the original number before any
                        // splitting or conference lookup.
                        final boolean isTestCall = sipCallManager.isConfiguredNumber(originalNumber);
                        String numberToCall = originalNumber;
                        ConferenceData conferenceData = phoneNumber.conferenceData;
                        // A number that the conference data recognises is dialled exactly as
                        // given, with no DTMF. The comma/semicolon splitting below is skipped for
                        // it.
                        if (conferenceData != null && conferenceData.isConferenceNumber(numberToCall))
                        {
                            // conference numbers are called as they are
                            sipCallManager.makeCall(isVideo, numberToCall, isFAC,
                                    new ArrayList<String>(), isTestCall, originalNumber);
                            return;
                        }
                        // Replace commas with semicolons so they are treated the same
                        numberToCall = numberToCall.replace(",", ";");
                        // if the numberToCall contains confid, and password separated by ;

                        String[] numberWaitingParts = numberToCall.split(";");
                        // check that numberWaitingParts has something
                        if (numberWaitingParts.length <= 0)
                        {
                            Toaster.show(activity, activity.getString(R.string.call_establish_failure));
                            return;
                        }
                        else
                        {
                            // get number to call
                            numberToCall = numberWaitingParts[0];
                        }

                        String confid = null;
                        // get possible confid
                        if (numberWaitingParts.length > 1)
                        {
                            confid = numberWaitingParts[1];
                            // clean hash from confid
                            if (!TextUtils.isEmpty(confid) && confid.endsWith("#"))
                            {
                                confid = confid.substring(0, confid.length() - 1);
                            }
                        }

                        String pw = null;
                        // get possible password
                        if (numberWaitingParts.length > 2)
                        {
                            pw = numberWaitingParts[2];
                            // clean hash from password
                            if (!TextUtils.isEmpty(pw) && pw.endsWith("#"))
                            {
                                pw = pw.substring(0, pw.length() - 1);
                            }
                        }

                        // The server lookup only runs when no conference data came in with the
                        // number and a conference id was parsed.
                        if (conferenceData == null && !TextUtils.isEmpty(confid))
                        {
                            // get conference information
                            conferenceData = CallController.getInstance().getConferenceData(numberToCall, confid, pw);
                            String broadWorksConferenceType = conferenceData.getType();
                            // if we got type other than "other" from server just call the sip uri
                            if (!"Other".equalsIgnoreCase(broadWorksConferenceType))
                            {
                                sipCallManager.makeCall(isVideo, conferenceData.getAddress(), isFAC,
                                        new ArrayList<String>(), isTestCall, conferenceData.getAddress());
                                return;
                            }
                        }

                        final ArrayList<String> waitingDtmfList = new ArrayList<String>();
                        // The room-id test looks only at the second part. If it contains
                        // "roomid=", the unmodified original number (commas kept) becomes the SIP
                        // target, and nothing is sent as DTMF.
                        boolean skipWaitingDtmf = numberWaitingParts.length > 1 && numberWaitingParts[1].contains(
                                "roomid=");
                        if (skipWaitingDtmf)
                        {
                            // Calls with a room id use the original number without waiting DTMF.
                            numberToCall = originalNumber;
                        }
                        else
                        {
                            // Go through the rest of the numbers if they're supplied.
                            for (int i = 1; i < numberWaitingParts.length; i++)
                            {
                                String part = numberWaitingParts[i];
                                if (!part.endsWith("#"))
                                {
                                    // Add the hash to DTMF digits if it is missing.
                                    part += "#";
                                }
                                waitingDtmfList.add(part);
                            }
                        }

                        // An empty result means the number could not be turned into a SIP URI. In
                        // that case no call is attempted.
                        String sipurl = ContactUtils.toSipUri(numberToCall);
                        if (TextUtils.isEmpty(sipurl))
                        {
                            Toaster.show(activity, activity.getString(R.string.call_establish_failure));
                        }
                        else
                        {
                            sipCallManager.makeCall(isVideo, sipurl, isFAC, waitingDtmfList, isTestCall,
                                    originalNumber);
                        }
                    }
                }.start();
            }

            return isSipConnected;
        }

        /**
         * {@inheritDoc}
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Boolean isSipConnected)
        {
            Logger.d(TAG, "VoIPCallStartTask::onPostExecute");
            dismissProgressDialog();

            // The false result comes from the isSipConnected check in doInBackground. Failures in
            // the outgoing-call thread do not reach this point.
            if (!isSipConnected)
            {
                Toast.makeText(activity, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Async task to configure dual persona call settings and then make the call.
     */
    private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean>
    {
        /** phone number. */
        private PhoneNumber phoneNumber;

        /** Selected call option */
        private int callOption;

        /** Selected dual persona mode */
        private int dualPersonaCallOption;

        /** XSI request manager. */
        private XsiClient xsiRequestManager;

        /** Whether applying the selected dual persona mode failed. */
        private boolean isConfigurationFailed;

        /**
         * Constructor for DualPersonaCallTask.
         * @param phoneNumber
         *            phone number
         * @param callOption
         *            call option
         * @param indicator
         *            dual persona indicator
         */
        private DualPersonaCallTask(final PhoneNumber phoneNumber, final int callOption, final int indicator)
        {
            this.phoneNumber = phoneNumber;
            this.callOption = callOption;
            this.dualPersonaCallOption = indicator;
            // The XSI manager is fetched when the task is created on the UI thread and reused in
            // doInBackground.
            this.xsiRequestManager = CallController.getInstance().getXsiRequestManager();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute()
        {
            showProgressDialog(R.string.please_wait);
        }

        /**
         * {@inheritDoc}
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean isMobilityEntryForSelectedNumberExists = true;
            try
            {
                // 2: hidden number
                if (2 == dualPersonaCallOption)
                {
                    setEnabledCallingIdBlocking(true);
                }
                else
                {

                    // If no mobile identity matches the own number, no setting is changed. The
                    // task returns false, but the call is still placed after a warning toast.
                    String callingLineId =
                            getMobileIdentityUrl(CallSettings.getInstance().getOwnPhoneNumber());
                    if (TextUtils.isEmpty(callingLineId))
                    {
                        isMobilityEntryForSelectedNumberExists = false;
                    }
                    else
                    {
                        setEnabledCallingIdBlocking(false);
                        // 1: personal number
                        boolean isCallerIdEnabled =
                                1 == dualPersonaCallOption;

                        xsiRequestManager.setCallingLineIdEnabled(callingLineId, isCallerIdEnabled);
                    }
                }
            }
            catch (XsiException e)
            {
                Logger.w(TAG, "Error while trying to configure dual persona call options.");
                isConfigurationFailed = true;
            }

            return isMobilityEntryForSelectedNumberExists;
        }

        /**
         * Sets the calling id blocking setting to given value.
         * @param isEnabled setting value
         * @throws XsiException XsiException
         */
        private void setEnabledCallingIdBlocking(boolean isEnabled) throws XsiException
        {
            // The service id and the other CallForwardData fields are passed as they stand; only
            // the enabled flag changes between calls.
            xsiRequestManager.setServiceSettings(206,
                    new CallForwardData(isEnabled, null, false, -1));
        }

        /**
         * Hides progress dialog and executes given call option.
         */
        @Override
        protected void onPostExecute(Boolean hasMobileIdentityMatched)
        {
            dismissProgressDialog();

            if (isConfigurationFailed)
            {
                Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_LONG).show();
            }

            if (!hasMobileIdentityMatched)
            {
                Toast.makeText(activity, R.string.incorrect_my_telephone_number,
                        Toast.LENGTH_LONG).show();
            }

            // Only options 0 to 3 can reach here, because the ask dialog is shown only for mobile,
            // call through and call back. These handlers are called directly, so shouldMakeCall
            // and the emergency routing do not run on this path.
            switch (callOption)
            {
                case 0:
                    handleCallThrough(phoneNumber);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 2:
                    handleMobile(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;

                default:
                    break;
            }
        }

        /**
         * Returns Mobile Identity URL for given phone number from the list that was retrieved from server.
         * If no phone number is matched, return empty string.
         * @param number number
         * @return String matched Mobile identity url or empty string
         * @throws XsiException XsiException
         */
        private String getMobileIdentityUrl(final String number) throws XsiException
        {
            String mobileIdentityUrl = "";
            // The first identity with the same phone number wins. An empty string means no match,
            // and the caller relies on that.
            for (MobileIdentity mobileIdentity : xsiRequestManager.getMobileIdentities())
            {
                if (StringUtils.isSamePhoneNumber(mobileIdentity.getPhoneNumber(), number))
                {
                    mobileIdentityUrl = mobileIdentity.getUrl();
                    break;
                }
            }
            return mobileIdentityUrl;
        }


    }
}
