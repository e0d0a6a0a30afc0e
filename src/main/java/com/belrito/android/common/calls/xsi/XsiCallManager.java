/*
 * Tracks the calls that this user's server-side call control reports while a native cellular call
 * is up, and sends hold, resume, swap, transfer, merge, add-participant and end requests through
 * XsiManager. Server events arrive in onEventReceived and are handed to a thread pool. There the
 * call's endpoint is matched against this device, XsiCall objects are built into xsiCallsMap, and
 * currentCall and backgroundCall are chosen before the UI listener is told. User actions send an
 * asynchronous request and apply its result on the same pool. The phone-state listener starts the
 * initial call fetch when the phone goes off-hook or rings, and releaseXsiCallLogic resets
 * everything when the phone goes idle or no calls remain.
 */
package com.belrito.android.common.calls.xsi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.util.ContextHelper;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.rest.Variant.TypeException;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.client.app.R;

/**
 * Implements IXsiEventCallback so that the XsiManager built in the constructor can report channel
 * status changes and server events back to this instance.
 */
public class XsiCallManager implements IXsiEventCallback {

    private static final String TAG = Logger.getTag(XsiCallManager.class);
    private static final String SUB_TAG = "[xsi-call-manager] ";
    /**
     * Event names that onEventReceived compares case-insensitively against the name passed with
     * each server event; any name not listed here is ignored.
     */
    private static final String XSI_CALL_ORIGINATED_EVENT = "xsi:CallOriginatedEvent";
    private static final String XSI_CALL_ANSWERED_EVENT = "xsi:CallAnsweredEvent";
    private static final String XSI_CALL_RELEASED_EVENT = "xsi:CallReleasedEvent";
    private static final String XSI_CALL_REDIRECTED_EVENT = "xsi:CallRedirectedEvent";
    private static final String XSI_CALL_RECEIVED_EVENT = "xsi:CallReceivedEvent";
    private static final String XSI_CALL_HELD_EVENT = "xsi:CallHeldEvent";
    private static final String XSI_CALL_RETRIEVED_EVENT = "xsi:CallRetrievedEvent";
    private static final String XSI_CALL_TRANSFERRED_EVENT = "xsi:CallTransferredEvent";
    private static final String XSI_CONFERENCE_STARTED_EVENT = "xsi:ConferenceStartedEvent";
    private static final String XSI_CONFERENCE_HELD_EVENT = "xsi:ConferenceHeldEvent";
    private static final String XSI_CONFERENCE_RETRIEVED_EVENT = "xsi:ConferenceRetrievedEvent";
    private static final String XSI_CONFERENCE_UPDATED_EVENT = "xsi:ConferenceUpdatedEvent";
    private static final String XSI_CONFERENCE_RELEASED_EVENT = "xsi:ConferenceReleasedEvent";
    private static final String XSI_CALL_SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";
    private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT =
            "xsi:CallSubscriptionResyncEvent";

    /**
     * Server error codes read from the ErrorInfo/errorCode field of a failed response.
     * handleErrorCode turns them into specific messages, and onEndCallFinished treats
     * CALL_NOT_FOUND and NO_CONFERENCE_PRESENT as proof that the call is already gone.
     */
    private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;
    private static final int BLOCKED_BY_SESSION_ADMIN = 100026;
    private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;
    private static final int EMERGENCY_CALL_PRESENT = 110581;
    private static final int CALL_NOT_FOUND = 101002;
    private static final int NO_CONFERENCE_PRESENT = 110640;
    private static final int NO_CALL_PRESENT = 101002;
    private static final int CALL_ALREADY_IN_CONFERENCE = 110648;
    /**
     * Fixed map key under which the single local conference object is stored in place of a server
     * call id; onCallEnded, hasConference and the conference handlers all look it up by this key.
     */
    private static final String XSI_CONFERENCE = "XSI_CONFERENCE";
    private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";
    private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
    /**
     * Holds the same text as the extra name that handleReceivedCall writes when it launches the
     * incoming-call screen.
     */
    public static final String CALL_INFO_EXTRA = "call_info_extra";
    /**
     * Kept as a field so that clearXsiCallLogic can unregister the same instance that the
     * constructor registered.
     */
    private XsiPhoneStateListener xsiPhoneStateListener;

    private Context ctx;

    private XsiManager xsiManager;
    /**
     * Every known call keyed by its server callId, plus the conference under XSI_CONFERENCE. It is
     * concurrent because event handlers and request callbacks run on several pool threads at once.
     */
    private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();

    /**
     * The foreground call shown to the user; it may be an XsiConference. At most two calls are
     * placed, as current and background, and further calls stay only in xsiCallsMap.
     */
    private XsiCall currentCall;
    private XsiCall backgroundCall;

    /**
     * Receives call list, hold state, timer and waiting-call updates; every use checks for null
     * because the screen may detach at any time.
     */
    private XsiCallEventsListener uiListener;
    private TriggerXsiCallControlUiListener triggerUiListener;
    private CommunicationEventsListener communicationEventsListener;
    /**
     * Runs every event and every request result off the caller's thread: 10 core threads, up to 30
     * in total, a one-second keep-alive and a queue of 10. Once the queue is full, extra threads
     * are started up to 30; past that, the default handler throws RejectedExecutionException.
     * Because several threads run at once, two events may be handled out of arrival order.
     */
    private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10));

    /**
     * Guards the paired reassignment of currentCall and backgroundCall in the answered,
     * originated, accept and call-ended paths. Being reentrant, it lets onCallEnded call code that
     * could take it again on the same thread.
     */
    private ReentrantLock endCallLock = new ReentrantLock();

    /**
     * Created up front; cancelCallTimer sets it to null, and initCallTimer builds a new one,
     * because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer callTimer = new Timer();
    private CallTimerTask callTimerTask;

    /**
     * Starts the per-second call clock if it is not running, then sets its count to the seconds
     * elapsed since answerTime. The millisecond difference is cast to int and then divided by
     * 1000, so an answer 90,500 ms ago gives a count of 90. An answer time of 0 or below, or of
     * Long.MAX_VALUE, leaves the count unchanged.
     */
    private void initCallTimer(long answerTime) {
        if (callTimer == null) {
            callTimer = new Timer();
        }

        // Only one task exists at a time, so repeated calls from updateCallsOnUi never add a
        // second tick; they only realign the count.
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimer.schedule(callTimerTask, 0, 1000);
        }

        Date today = new Date();

        if (answerTime > 0 && answerTime < Long.MAX_VALUE) {
            int newCount = (int) (today.getTime() - answerTime) / 1000;
            callTimerTask.resetCurrentCount(newCount);
        }
    }

    /**
     * Passes each formatted time from the timer task to the UI listener, if one is attached at
     * that moment.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {
        @Override
        public void onTimeChanged(String time) {
            if (uiListener != null) {
                uiListener.onTimeChanged(time);
            }
        }
    };

    /**
     * Cancels and clears both the timer and its task so that the next initCallTimer starts fresh.
     * Exceptions are swallowed so that releaseXsiCallLogic always goes on to its later steps.
     */
    private void cancelCallTimer() {
        if (callTimer != null) {
            try {
                callTimer.cancel();
                callTimer = null;
            } catch (Exception ex) {
            }
        }

        if (callTimerTask != null) {
            try {
                callTimerTask.cancel();
                callTimerTask = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The XsiManager is created only when a CallController instance exists. If it is missing or
     * setup throws, xsiManager stays null and every public action method that checks it does
     * nothing. The phone-state listener is registered in every case.
     */
    public XsiCallManager(Context ctx, PhoneCallStateHandler phoneCallStateHandler) {
        // Lets even the 10 core threads exit after the one-second keep-alive, so an idle manager
        // holds no threads.
        eventsPool.allowCoreThreadTimeOut(true);
        try {
            if (CallController.getInstance() != null) {
                XsiSettings xsiSettings = createXsiSettings();
                xsiManager = new XsiManager(xsiSettings);
                xsiManager.registerEventChannelCallback(this);
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }

        this.ctx = ctx;

        // Register phone state listener
        xsiPhoneStateListener = new XsiPhoneStateListener();
        phoneCallStateHandler.addListener(xsiPhoneStateListener);
    }

    /**
     * Builds connection settings from the controller's current state. If a UC configuration exists
     * with a non-empty XSI domain, that domain is used, along with its actions and events paths
     * when they are non-empty. Otherwise, the old login procedure uses the old XSI domain, but
     * only when a configuration exists. The newer procedure uses the controller's current domain
     * and actions path. Credentials, authentication mode, user agent, heartbeat, SSL handling and
     * request timeout are then set in every case.
     */
    public static XsiSettings createXsiSettings() {
        CallController cc = CallController.getInstance();

        XsiSettings xsiSettings = new XsiSettings();
        UcConfiguration ucConfig = cc.getUCConfiguration();

        if (!cc.hasUCConfiguration() || TextUtils.isEmpty(ucConfig.getXsiDomain())) {
            if (cc.isOldLoginProcedure()) {
                if (cc.hasUCConfiguration()) {
                    xsiSettings.setXsiDomain(ucConfig.getOldXsiDomain());
                }
            } else {
                xsiSettings.setXsiDomain(cc.getCurrentDomain());
                xsiSettings.setXsiActionsPath(cc.getCurrentActionsPath());
            }
        } else {
            xsiSettings.setXsiDomain(ucConfig.getXsiDomain());
            String actionsPath = ucConfig.getXsiActionsPath();
            if (!TextUtils.isEmpty(actionsPath)) {
                xsiSettings.setXsiActionsPath(actionsPath);
            }

            String eventsPath = ucConfig.getXsiEventsPath();
            if (!TextUtils.isEmpty(eventsPath)) {
                xsiSettings.setXsiEventsPath(eventsPath);
            }
        }

        xsiSettings.setUserName(cc.getCurrentUsername());
        xsiSettings.setPassword(cc.getCurrentPassword());
        xsiSettings.setAuthentication(cc.isUsingTokenForXsiAuthentication() ? 2 : 0);
        xsiSettings.setUserAgent(ContextHelper.getUserAgent(cc.getContext()));
        xsiSettings.setHeartbeatTimeout(ucConfig.getHeartbeatTimeout());
        xsiSettings.setIgnoreSslErrors(cc.areAllHTTPCertificatesAllowed());
        xsiSettings.setRequestTimeout(30000);
        return xsiSettings;
    }

    /**
     * A single listener is held; setting a new one replaces the old one without telling it.
     */
    public void setUIListener(XsiCallEventsListener listener) {
        this.uiListener = listener;
    }

    public void removeUIListener() {
        this.uiListener = null;
    }

    /**
     * The trigger listener is cleared by onActiveXsiCall after its first notification, so callers
     * must set it again before each initXsiCallLogic that should reach it.
     */
    public void setTriggerUIListener(TriggerXsiCallControlUiListener listener) {
        this.triggerUiListener = listener;
    }

    public void removeTriggerUIListener() {
        this.triggerUiListener = null;
    }

    /**
     * Synchronized together with the private onCallEnded() that reads this field, so a listener
     * that is being swapped is never called half-set.
     */
    public synchronized void
            setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        this.communicationEventsListener = communicationEventsListener;
    }

    /**
     * Clears the field only if it still holds the given instance, so a late removal by an old
     * listener does not drop a newer one.
     */
    public synchronized void
            removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        if (this.communicationEventsListener == communicationEventsListener) {
            this.communicationEventsListener = null;
        }
    }

    /**
     * The channel callbacks only log; the state of the event channel is read through
     * getEventChannelStatus where it matters.
     */
    @Override
    public void onEventChannelOpened() {
        Logger.d(TAG, SUB_TAG + "onEventChannelOpened class:" + this.toString() + " hash: "
                + this.hashCode());
    }

    @Override
    public void onEventChannelClosed() {
        Logger.d(TAG, SUB_TAG + "onEventChannelClosed");
    }

    @Override
    public void onEventChannelOpenFailed() {
        Logger.d(TAG, SUB_TAG + "onEventChannelOpenFailed");
    }

    public XsiCall getCurrentCall() {
        return currentCall;
    }

    public XsiCall getBackgroundCall() {
        return backgroundCall;
    }

    /**
     * Returns at once and handles the event on eventsPool. If no native call is in progress, all
     * call state is released and the event is dropped. Otherwise the event name picks a handler. A
     * TypeException from a payload with an unexpected shape is logged and ends handling of that
     * event only.
     */
    @Override
    public void onEventReceived(final String eventName, final Variant eventData) {
        eventsPool.execute(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, SUB_TAG + "onEventReceived " + eventName + " " + eventData);

                // COOKBOOK: handle incoming xsi events
                if (!CallController.getInstance().isNativeCallInProgress()) {
                    Logger.d(TAG, SUB_TAG + "close CCView - no CS calls ");
                    releaseXsiCallLogic();
                    return;
                }

                // Hold and retrieve events carry the new state in call/state; the state is copied
                // onto the known call, and an event for an unknown callId is ignored.
                try {
                    if (XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventName)
                            || XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                        String callId = eventData.getSubValue("call/callId").getString();
                        String state = eventData.getSubValue("call/state").getString();
                        Logger.d(TAG, SUB_TAG + "state " + state);
                        XsiCall call = xsiCallsMap.get(callId);
                        if (call != null) {
                            call.setState(state);
                            if (uiListener != null) {
                                uiListener.onHoldStateChanged(call);
                            }
                        }
                    } else if (XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                        String callId = eventData.getSubValue("call/callId").getString();
                        onCallEnded(callId);
                    } else if (XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventName)) {
                        // A redirect carries a list of calls, and each one listed is treated as
                        // ended on this side.
                        Variant calls = eventData.getSubValue("calls/call*", 4);
                        if (calls != null) {
                            List<Variant> list = calls.getList();
                            for (Variant callVariant : list) {
                                String callId = callVariant.getSubValue("callId").getString();
                                onCallEnded(callId);
                            }
                        }
                    } else if (XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventName)) {
                        Variant call = eventData.getSubValue("call");
                        handleOriginatedCall(call);
                    } else if (XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventName)) {
                        // Rebuilds the call from the payload, falling back to the current time
                        // when no answer time is sent. The answered call then becomes current, and
                        // the former current call moves to background unless it is the same call.
                        // Example: with A current and B answered, B becomes current and A becomes
                        // background.
                        Variant call = eventData.getSubValue("call");
                        XsiCall xsiCall = updateCall(call);
                        if (xsiCall != null) {
                            Variant answerTime = eventData.getSubValue("call/answerTime");
                            if (answerTime == null) {
                                long xsiAnswerTime = System.currentTimeMillis();
                                xsiCall.setAnswerTime(xsiAnswerTime);
                            } else {
                                long xsiAnswerTime = answerTime.getInt();
                                xsiCall.setAnswerTime(xsiAnswerTime);
                            }
                            endCallLock.lock();
                            try {
                                if (currentCall == null) {
                                    currentCall = xsiCall;
                                } else if (!currentCall.equals(xsiCall)) {
                                    backgroundCall = currentCall;
                                    currentCall = xsiCall;
                                }
                            } finally {
                                endCallLock.unlock();
                            }
                            updateCallsOnUi();
                        }
                    } else if (XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventName)) {
                        Variant call = eventData.getSubValue("call");
                        XsiCall xsiCall = updateCall(call);
                        if (xsiCall != null) {
                            Variant answerTime = eventData.getSubValue("call/answerTime");
                            if (answerTime == null) {
                                xsiCall.setAnswerTime(System.currentTimeMillis());
                            } else {
                                xsiCall.setAnswerTime(answerTime.getInt());
                            }
                            updateCallsOnUi();
                        }
                    } else if (XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventName)) {
                        if (isCallControlEnabled()) {
                            Variant call = eventData.getSubValue("call");
                            if (backgroundCall == null) {
                                handleReceivedCall(call);
                            } else {
                                String callId = call.getSubValue("callId").getString();
                                declineIncomingCall(callId);
                            }
                        }
                    } else if (XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventName)
                            || XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventName)) {
                        handleSubscriptionEvent(eventData);
                    } else if (XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventName)) {
                        onConferenceStarted(eventData);
                    } else if (XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventName)) {
                        // Conference hold and retrieve events pass code 0, so the new state is
                        // always applied as a success.
                        onConferenceHeld(0);
                    } else if (XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                        onConferenceResumed(0);
                    } else if (XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventName)) {
                        onConferenceUpdated(eventData);
                    } else if (XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                        onConferenceReleased();
                    }
                } catch (TypeException e) {
                    Logger.e(TAG, "onEventReceived exception", e);
                }
            }
        });
    }

    /**
     * When a current call exists, realigns the clock to its answer time and shows the ongoing-call
     * notification; in every case it then tells the UI, which also hides any spinner.
     */
    private void updateCallsOnUi() {
        if (currentCall != null) {
            initCallTimer(currentCall.getAnswerTime());
            CallController cc = CallController.getInstance();
            cc.getAppNotificationManager().showOngoingCallNotification();
        }
        onCallsUpdated();
    }

    /**
     * Hides the spinner first, so every completion or failure path that reaches this method ends
     * the blocking wait; it then reports the pair, either of which may be null.
     */
    private void onCallsUpdated() {
        hideBlockingSpinner();

        if (uiListener != null) {
            uiListener.onCallsUpdated(currentCall, backgroundCall);
        }
    }

    /**
     * Handles only calls whose endpoint matches this device and whose callId is not yet known, so
     * a repeated originate event is ignored. The new call becomes current and the former current
     * call becomes background. Any previous background call drops out of the pair but stays in
     * xsiCallsMap.
     */
    private void handleOriginatedCall(Variant call) throws TypeException {
        Endpoint endpoint = getEndpoint(call);

        if (endpoint.endpointMatch) {
            String callId = call.getSubValue("callId").getString();
            XsiCall found = xsiCallsMap.get(callId);
            if (found == null) {
                XsiCall xsiCall = extractCallDetails(call, endpoint.endPointNumber, callId);
                endCallLock.lock();
                try {
                    backgroundCall = currentCall;
                    currentCall = xsiCall;
                } finally {
                    endCallLock.unlock();
                }

                updateCallsOnUi();
            }
        }
    }

    /**
     * Returns null when the endpoint does not match. Otherwise it returns a freshly built call
     * that has already replaced the map entry and any equal current or background reference.
     */
    private XsiCall updateCall(Variant call) throws TypeException {
        Endpoint endpoint = getEndpoint(call);

        XsiCall xsiCall = null;
        if (endpoint.endpointMatch) {
            String callId = call.getSubValue("callId").getString();
            xsiCall = extractCallDetails(call, endpoint.endPointNumber, callId);
        }

        return xsiCall;
    }

    /**
     * True as soon as any known call has call control. getEndpoint then accepts every later call
     * without matching its endpoint.
     */
    private boolean isEndpointOnMobile() {
        for (XsiCall xsiCall : xsiCallsMap.values()) {
            if (xsiCall.hasCallControl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a matching, not yet known incoming call, builds the call and starts the XSI call screen.
     * The call id, name and address are passed in that order as a string list, which the receiving
     * screen reads by position.
     */
    private void handleReceivedCall(Variant call) throws Variant.TypeException {
        Endpoint endpoint = getEndpoint(call);
        if (endpoint.endpointMatch) {
            String callId = call.getSubValue("callId").getString();
            XsiCall found = xsiCallsMap.get(callId);
            if (found == null) {
                XsiCall xsiCall = extractCallDetails(call, endpoint.endPointNumber, callId);
                // ActiveCallsUiController reads identifier, name and number from this extra.
                Intent intent = CallController.getInstance().getCallIntentHelper().createXsiCallIntent();
                intent.putStringArrayListExtra("call_info_extra", new ArrayList<String>(
                        java.util.Arrays.asList(xsiCall.getCallId(), xsiCall.getName(), xsiCall.getAddress())));
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Skips endpoint matching when a controllable call already exists; the endpoint number then
     * stays null, which makes extractCallDetails grant call control.
     */
    private Endpoint getEndpoint(Variant call) throws TypeException {
        Endpoint endpoint = new Endpoint();
        if (isEndpointOnMobile()) {
            endpoint.endpointMatch = true;
        } else {
            endpoint = getEndpointInfo(call);
        }

        return endpoint;
    }

    /**
     * With shared call appearance enabled, the endpoint's addressofRecord must equal either
     * configured line port. Otherwise endpoint/address is compared with the user's own number by
     * libphonenumber, and any result except NO_MATCH or NOT_A_NUMBER counts. Example: +14155550100
     * against 4155550100 gives NSN_MATCH, so the endpoint matches. The endpoint number is recorded
     * even when the comparison fails.
     */
    private Endpoint getEndpointInfo(Variant call) throws TypeException {
        Endpoint endpoint = new Endpoint();
        CallController cc = CallController.getInstance();
        if (cc.getUCConfiguration().isScaEnabled()) {
            Variant port = call.getSubValue("endpoint/addressofRecord");
            if (port != null) {
                String portString = port.getString();
                String incomingLinePort = cc.getScaIncomingLinePort();
                String outgoingLinePort = cc.getScaOutgoingLinePort();
                if (incomingLinePort.equals(portString)
                        || outgoingLinePort.equals(portString)) {
                    endpoint.endPointNumber = portString;
                    endpoint.endpointMatch = true;
                }
            }
        } else {
            Variant number = call.getSubValue("endpoint/address");
            if (number != null) {
                String endpointNumber = number.getString();
                endpoint.endPointNumber = endpointNumber;
                String myNumber = CallSettings.getInstance().getOwnPhoneNumber();
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                PhoneNumberUtil.MatchType matchType = phoneNumberUtil.isNumberMatch(myNumber,
                        endpointNumber);
                endpoint.endpointMatch = !(PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType) || PhoneNumberUtil.MatchType.NOT_A_NUMBER
                        .equals(matchType));
            }
        }

        return endpoint;
    }

    /**
     * Rebuilds state from a full snapshot in two passes. First, a matching conference is stored
     * under XSI_CONFERENCE with bare participant entries, and call control is taken from its
     * endpoint type. Second, each listed call is placed: calls without an endpoint are remote
     * legs, and calls with an endpoint are this user's legs. A snapshot with no call list releases
     * everything, even if a conference was parsed.
     */
    private void handleSubscriptionEvent(Variant eventData) throws Variant.TypeException {
        Variant conference = eventData.getSubValue("conference");
        boolean callControl = false;
        XsiConference xsiConference = null;
        if (conference != null) {
            Endpoint endpoint = getEndpointInfo(conference);

            if (endpoint.endpointMatch) {
                Variant endpointType = conference.getSubValue("endpoint");
                String type = endpointType.getSubValue("@args/type").getString();
                if (ENDPOINT_MOBILITY.equals(type)) {
                    callControl = CallSettings.getInstance().hasMobilityCallControl();
                }
                else if (ENDPOINT_ANYWHERE.equals(type)) {
                    callControl = CallSettings.getInstance().hasAnywhereCallControl(endpoint.endPointNumber);
                }

                Variant participants =
                        conference
                                .getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
                if (participants != null) {
                    xsiConference = new XsiConference();
                    xsiCallsMap.put(XSI_CONFERENCE, xsiConference);
                    List<Variant> list = participants.getList();
                    for (Variant p : list) {
                        String callId = p.getSubValue("callId").getString();
                        XsiCall call = new XsiCall(callId);
                        call.setCallControl(callControl);
                        xsiConference.addParticipant(call);
                    }
                }
            }
        }

        Variant calls = eventData.getSubValue("calls/call*", 4);
        if (calls == null) {
            releaseXsiCallLogic();
            return;
        }

        List<Variant> list = calls.getList();
        List<XsiCall> calllsNotinConference = new ArrayList<XsiCall>();
        for (Variant callVariant : list) {
            String callId = callVariant.getSubValue("callId").getString();
            Variant endpoint = callVariant.getSubValue("endpoint");
            // A leg without an endpoint that belongs to the conference replaces its bare
            // participant entry. The conference's answer time becomes the earlier of the two: a
            // conference at 5000 and a leg at 3000 end at 3000.
            if (endpoint == null) {
                XsiCall xsiCall = extractCallDetails(callVariant, callId);
                if (xsiConference != null && xsiConference.hasParticipant(xsiCall)) {
                    xsiCall.setCallControl(callControl);
                    xsiConference.updateParticipant(xsiCall);
                    long conferenceAnswerTime = xsiConference.getAnswerTime();
                    long callAnswerTime = xsiCall.getAnswerTime();
                    if (conferenceAnswerTime > callAnswerTime) {
                        conferenceAnswerTime = callAnswerTime;
                    }
                    xsiConference.setAnswerTime(conferenceAnswerTime);
                    xsiCallsMap.put(callId, xsiCall);
                } else {
                    calllsNotinConference.add(xsiCall);
                }
            } else {
                // A matching leg of this user is stored by extractCallDetails. If that leg has
                // call control, control is switched on for the whole snapshot, including
                // conference participants already processed.
                Endpoint theEndpoint = getEndpointInfo(callVariant);
                if (theEndpoint.endpointMatch) {
                    XsiCall xsiCall =
                            extractCallDetails(callVariant, theEndpoint.endPointNumber, callId);
                    if (xsiCall.hasCallControl()) {
                        callControl = true;
                    }
                }
            }
        }

        // Legs outside the conference are kept only when some leg or the conference granted call
        // control; otherwise they are dropped and never shown.
        if (callControl) {
            for (XsiCall call : calllsNotinConference) {
                call.setCallControl(true);
                xsiCallsMap.put(call.getCallId(), call);
            }
        }

        // An empty map means nothing in the snapshot belongs to this device, so the UI is closed;
        // otherwise the pair is chosen and the trigger listener is fired once.
        if (xsiCallsMap.isEmpty()) {
            releaseXsiCallLogic();
        } else {
            setInitialCurrentAndBackgroundCall(xsiConference);
            onActiveXsiCall();
        }
    }

    /**
     * With a conference, the conference becomes current. Any call that is neither a participant
     * nor a conference then becomes current with the conference as background, and each later such
     * call replaces the one before. Without a conference, the first call found becomes current. A
     * second call goes to background if current is held; otherwise the call answered later becomes
     * current. A third call is only logged.
     */
    private void setInitialCurrentAndBackgroundCall(XsiConference xsiConference) {
        boolean hasConference = xsiConference != null;
        if (hasConference) {
            currentCall = xsiConference;
        }

        // ConcurrentHashMap gives no insertion order, so which call counts as first is not fixed.
        // Calls already placed as current or background are skipped by the equals checks.
        Collection<XsiCall> calls = xsiCallsMap.values();
        for (XsiCall call : calls) {
            if (!call.equals(currentCall) && !call.equals(backgroundCall)) {
                if (hasConference) {
                    if (!xsiConference.hasParticipant(call) && !call.isConference()) {
                        currentCall = call;
                        backgroundCall = xsiConference;
                    }
                } else if (currentCall == null) {
                    currentCall = call;
                } else if (backgroundCall == null) {
                    if (currentCall.isHeld()) {
                        backgroundCall = currentCall;
                        currentCall = call;
                    } else {
                        // Example: current answered at 2000 and the new call at 1000 makes the new
                        // call background; with the times reversed, the new call becomes current.
                        if (currentCall.getAnswerTime() > call.getAnswerTime()) {
                            // currentCall should be the second to answer!
                            backgroundCall = call;
                        } else {
                            backgroundCall = currentCall;
                            currentCall = call;
                        }
                    }
                } else {
                    Logger.d(TAG, SUB_TAG + "already have two calls - call is lost ");
                }
            }
        }

        // Alerting calls are not yet answered, so the clock is not started for them.
        if (!currentCall.isAlerting()) {  // don't show the clock for received xsi calls
            initCallTimer(currentCall.getAnswerTime());
        }
    }

    /**
     * Adds call control and registration to the basic call fields. A null endpoint number, which
     * comes from the isEndpointOnMobile path, grants control outright. Otherwise mobility and
     * anywhere endpoints ask CallSettings, and any other type leaves the default. The result
     * replaces the map entry. If it equals the current or background call, that reference is
     * swapped too, so the UI shows fresh state.
     */
    private XsiCall extractCallDetails(Variant callVariant, String endPointNumber, String callId)
            throws TypeException {
        XsiCall xsiCall = extractCallDetails(callVariant, callId);

        if (endPointNumber == null) {
            xsiCall.setCallControl(true);
        } else {
            Variant endpointType = callVariant.getSubValue("endpoint");
            String type = endpointType.getSubValue("@args/type").getString();
            if (ENDPOINT_MOBILITY.equals(type)) {
                xsiCall.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
            }
            else if (ENDPOINT_ANYWHERE.equals(type)) {
                xsiCall.setCallControl(CallSettings.getInstance().hasAnywhereCallControl(endPointNumber));
            }
        }

        xsiCallsMap.put(callId, xsiCall);
        if (currentCall != null && currentCall.equals(xsiCall)) {
            currentCall = xsiCall;
        } else if (backgroundCall != null && backgroundCall.equals(xsiCall)) {
            backgroundCall = xsiCall;
        }

        return xsiCall;
    }

    /**
     * Name and address default to an empty string when absent, and the answer time is set only
     * when the payload carries one. The state field is read without a null check, so a payload
     * without it will throw.
     */
    private XsiCall extractCallDetails(Variant callVariant, String callId) throws TypeException {
        XsiCall xsiCall = new XsiCall(callId);

        Variant name = callVariant.getSubValue("remoteParty/name");
        if (name == null) {
            xsiCall.setName("");
        } else {
            xsiCall.setName(name.getString());
        }

        Variant number = callVariant.getSubValue("remoteParty/address");
        if (number == null) {
            xsiCall.setAddress("");
        } else {
            xsiCall.setAddress(number.getString());
        }

        String state = callVariant.getSubValue("state").getString();
        xsiCall.setState(state);

        Variant xsiAnswerTime = callVariant.getSubValue("answerTime");
        if (xsiAnswerTime != null) {
            xsiCall.setAnswerTime(xsiAnswerTime.getInt());
        }
        return xsiCall;
    }

    /**
     * With no current call, state is released instead; conferences use the conference hold
     * requests, and single calls use hold and talk on their own callId.
     */
    public void toggleHold() {
        Logger.d(TAG, SUB_TAG + "toggleHold");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (currentCall.isConference()) {
            toggleConferenceHold();
        } else {
            toggleCallHold();
        }
    }

    /**
     * The request result is handled on the pool. The held or resumed state is applied only for
     * code 0, but the UI is told either way, so it redraws from the unchanged state on failure.
     */
    private void toggleConferenceHold() {
        if (xsiManager != null) {
            if (currentCall.isHeld()) {
                xsiManager.unholdConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onConferenceResumed(code);
                            }
                        });
                    }
                });
            } else {
                xsiManager.holdConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onConferenceHeld(code);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Talk resumes a held call and hold holds an active one. Local state and the UI change only
     * when the result code is 0; a failure is only logged.
     */
    private void toggleCallHold() {
        if (xsiManager != null) {
            if (currentCall.isHeld()) {
                xsiManager.talk(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, SUB_TAG + "resume onRequestFinished " + code + " "
                                        + data);
                                if (code == 0) {
                                    currentCall.resume();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, SUB_TAG + "hold onRequestFinished " + code + " "
                                        + data);
                                if (code == 0) {
                                    currentCall.hold();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shows a blocking spinner that a later UI refresh hides. With a conference, the new number is
     * dialed through the add-participant flow. If the current call is already held, or call
     * control is off, the number is dialed at once; otherwise the current call is held first and
     * dialing waits for that result.
     */
    public void startNewCall(Activity activity, final String number) {
        Logger.d(TAG, SUB_TAG + "startNewCall");
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.dialing);
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (currentCall.isConference()) {
                startAddParticipantCall(activity, number);
            } else if (currentCall.isHeld() || !isCallControlEnabled()) {
                startNewCallAfterHold(number);
            } else {
                xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                startNewCallHoldFinished(number, code, data);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Synchronized so that show and hide calls from the UI thread and pool threads never overlap
     * on the controller's spinner.
     */
    private synchronized void showBlockingSpinner(Activity activity, int resId) {
        CallController.getInstance().showBlockingSpinner(activity, resId);
    }

    private synchronized void hideBlockingSpinner() {
        CallController.getInstance().hideBlockingSpinner();
    }

    /**
     * Holds the whole conference before dialing, so the new call starts while the conference
     * waits; a conference already held is dialed from directly.
     */
    public void startAddParticipantCall(Activity activity, final String number) {
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.conferencing);
            Logger.d(TAG, SUB_TAG + "startAddParticipantCall");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (currentCall.isHeld()) {
                startNewCallAfterHold(number);
            } else {
                xsiManager.holdConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                startNewCallHoldFinished(number, code, data);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Passes only the number and leaves the other request arguments null. Success does nothing
     * here, since the new call appears through the originate and answer events. Failure shows a
     * message and refreshes the UI to clear the spinner.
     */
    private void startNewCallAfterHold(final String number) {
        Logger.d(TAG, SUB_TAG + "startNewCallAfterHold");
        if (xsiManager != null) {
            xsiManager.newCall(number, null, null, null, null, null, null, new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant data,
                        final int httpResponseCode, final Map<String, String> httpResponseHeaders) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, SUB_TAG + "startNewCall onRequestFinished " + code
                                    + " " + data);
                            if (code != 0) {
                                Toaster.show(ctx,
                                        ctx.getResources().getString(R.string.operation_failed));
                                updateCallsOnUi();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A swap needs two calls; with no background call, only the UI is refreshed. If the current
     * call is already held, only the background call is resumed. Otherwise the current call is
     * held first, and the background call is resumed only after that succeeds.
     */
    public void swap(Activity activity) {
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.swapping);

            Logger.d(TAG, SUB_TAG + "swap");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (backgroundCall == null) {
                onCallsUpdated();
            } else if (currentCall.isHeld()) {
                swapResumeBackgroundCall();
            } else {
                xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, SUB_TAG + "swap hold currentCall onRequestFinished "
                                        + code + " " + data);
                                if (code == 0) {
                                    currentCall.hold();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                    swapResumeBackgroundCall();
                                } else {
                                    Toaster.show(ctx,
                                            ctx.getString(R.string.operation_failed));
                                    onCallsUpdated();
                                }
                            }
                        });
                    }
                });
            }

        }
    }

    /**
     * Joins the current call with the background call and drops this user from both. If the
     * background call is the conference, the current call is added to it instead. Success releases
     * all local state, because neither leg remains with this user.
     */
    public void startTransferToBackgroundCall(Activity activity) {
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.transferring);

            Logger.d(TAG, SUB_TAG + "startTransferToBackgroundCall");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (backgroundCall == null) {
                onCallsUpdated();
            } else if (backgroundCall.isConference()) {
                addParticipant(activity);
            } else {
                xsiManager.consultTransfer(currentCall.getCallId(), backgroundCall.getCallId(),
                        new IResultCallback() {
                            @Override
                            public void onRequestFinished(final int code, final Variant data,
                                    final int httpResponseCode,
                                    final Map<String, String> httpResponseHeaders) {
                                eventsPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d(TAG, SUB_TAG + "attendedTransfer onRequestFinished "
                                                + code + " " + data);
                                        onTransferToBackgroundCallCompleted(code);
                                    }
                                });
                            }

                        });
            }

        }
    }

    /**
     * The transferred callId is captured before the request, so the result ends that call even if
     * currentCall changes meanwhile.
     */
    public void startDirectTransfer(Activity activity, final String number) {
        Logger.d(TAG, SUB_TAG + "startDirectTransfer");
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.transferring);
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else {
                final String transferredCallId = currentCall.getCallId();
                xsiManager.blindTransfer(transferredCallId, number, false, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, SUB_TAG + "blindTransfer onRequestFinished " + code
                                        + " " + data);
                                onTransferCompleted(transferredCallId, code);
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * Asks the server to join both calls. On success a local conference is built with both as
     * participants and the earlier answer time, so calls answered at 4000 and 1500 give a
     * conference clock from 1500. The conference then becomes current and the background slot is
     * cleared.
     */
    public void merge(Activity activity) {
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.merging);

            Logger.d(TAG, SUB_TAG + "merge");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (backgroundCall == null) {
                onCallsUpdated();
            } else {
                String[] callIds = {currentCall.getCallId(), backgroundCall.getCallId()};
                xsiManager.startConference(callIds, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, SUB_TAG + "startConference onRequestFinished " + code
                                        + " " + data);
                                if (code == 0) {
                                    XsiConference xsiConference = new XsiConference();
                                    xsiConference.addParticipant(currentCall);
                                    xsiConference.addParticipant(backgroundCall);
                                    long currentCallAnswerTime = currentCall.getAnswerTime();
                                    long backgroundCallAnswerTime = backgroundCall.getAnswerTime();
                                    if (currentCallAnswerTime > backgroundCallAnswerTime) {
                                        currentCallAnswerTime = backgroundCallAnswerTime;
                                    }
                                    xsiConference.setAnswerTime(currentCallAnswerTime);

                                    // Storing the conference here makes the later
                                    // ConferenceStarted event return early instead of building a
                                    // second conference.
                                    xsiCallsMap.put(XSI_CONFERENCE, xsiConference);
                                    backgroundCall = null;
                                    currentCall = xsiConference;
                                    updateCallsOnUi();
                                } else {
                                    handleErrorCode(data);
                                    onCallsUpdated();
                                }

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Moves the current call into the conference. On success the local conference gains that call,
     * and the former background call, which here is the conference, becomes current. The cast
     * assumes a conference is stored under XSI_CONFERENCE.
     */
    public void addParticipant(Activity activity) {
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.conferencing);

            Logger.d(TAG, SUB_TAG + "addParticipant");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else {
                xsiManager.addParticipantToConference(currentCall.getCallId(),
                        new IResultCallback() {
                            @Override
                            public void onRequestFinished(final int code, final Variant data,
                                    final int httpResponseCode,
                                    final Map<String, String> httpResponseHeaders) {
                                eventsPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.d(TAG, SUB_TAG + "addParticipant onRequestFinished "
                                                + code + " " + data);
                                        if (code == 0) {
                                            XsiConference currentConference =
                                                    ((XsiConference) xsiCallsMap.get(XSI_CONFERENCE));
                                            currentConference.addParticipant(currentCall);
                                            currentCall = backgroundCall;
                                            backgroundCall = null;
                                            updateCallsOnUi();
                                        } else {
                                            handleErrorCode(data);
                                            onCallsUpdated();
                                        }

                                    }
                                });

                            }
                        });
            }
        }
    }

    /**
     * Conferences are ended as a whole and stored under XSI_CONFERENCE, so the result ends that
     * key; a single call is released by its captured callId.
     */
    public void endCall(Activity activity) {
        if (xsiManager != null) {
            showBlockingSpinner(activity, R.string.ending);

            Logger.d(TAG, SUB_TAG + "endCall");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (currentCall.isConference()) {
                xsiManager.endConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onEndCallFinished(XSI_CONFERENCE, code, data);
                            }
                        });
                    }
                });
            } else {
                final String endedCallId = currentCall.getCallId();
                xsiManager.releaseCall(endedCallId, false, 0, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onEndCallFinished(endedCallId, code, data);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Call control belongs to the current call only; a call with control in the background does
     * not count here.
     */
    public boolean isCallControlEnabled() {
        return currentCall != null && currentCall.hasCallControl();
    }

    public boolean hasCall() {
        return currentCall != null;
    }

    public boolean hasBackgroundCall() {
        return backgroundCall != null;
    }

    public boolean hasConference() {
        return xsiCallsMap.get(XSI_CONFERENCE) != null;
    }

    /**
     * Fetches calls only when a native call is in progress and no XSI call is known yet, so
     * repeated off-hook or ringing states do not restart the fetch.
     */
    private void getCalls() {
        if (xsiManager != null) {
            if (!CallController.getInstance().isNativeCallInProgress() || hasCall()) {
                Logger.d(TAG, SUB_TAG + "getCalls return - no CS calls or already in xsi call class:"
                        + this.toString() + " hash: " + this.hashCode());
                return;
            }

            Logger.d(TAG, SUB_TAG + "getCalls  class:" + this.toString() + " hash: " + this.hashCode());
            xsiManager.getCalls(new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant data,
                        final int httpResponseCode, final Map<String, String> httpResponseHeaders) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, SUB_TAG + "getCalls onRequestFinished " + data);
                            if (code == 0) {
                                handleCalls(data);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Fires the trigger listener once and then drops it, so later snapshots do not open the call
     * control UI again.
     */
    private void onActiveXsiCall() {
        Logger.d(TAG, SUB_TAG + "onActiveXsiCall");

        if (triggerUiListener != null) {
            Logger.d(TAG, SUB_TAG + "notifyUI");
            triggerUiListener.onExistingXsiCalls();
            triggerUiListener = null;
        }
    }

    /**
     * If a call is already known, the waiting trigger listener is told at once and kept. Otherwise
     * the calls are fetched, but only when XSI events are enabled in the configuration. When a
     * call is known but no trigger listener is set, nothing happens.
     */
    public void initXsiCallLogic() {
        Logger.d(TAG, SUB_TAG + "initXsiCallLogic");
        if (hasCall() && triggerUiListener != null) {
            triggerUiListener.onExistingXsiCalls();
        } else if (CallController.getInstance().getUCConfiguration().isXsiEventsEnabled()) {
            getCalls();
        }
    }

    /**
     * Passes network availability to XsiManager, which owns reconnecting the event channel.
     */
    public void internetAvailable() {
        if (xsiManager != null) {
            xsiManager.networkAvailable();
        }
    }

    public void internetUnavailable() {
        if (xsiManager != null) {
            xsiManager.networkUnavailable();
        }
    }

    /**
     * Resumes the background call. On success the two references are exchanged, so the resumed
     * call becomes current and the held one becomes background. On failure the pair is left as it
     * was and the UI is refreshed.
     */
    private void swapResumeBackgroundCall() {
        if (xsiManager != null) {
            xsiManager.talk(backgroundCall.getCallId(), new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant data,
                        final int httpResponseCode, final Map<String, String> httpResponseHeaders) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, SUB_TAG
                                    + "swap resume backgroundCall onRequestFinished " + code + " "
                                    + data);

                            if (code == 0) {
                                backgroundCall.resume();
                                XsiCall temp = currentCall;
                                currentCall = backgroundCall;
                                backgroundCall = temp;
                                updateCallsOnUi();
                            } else {
                                Toaster.show(ctx,
                                        ctx.getString(R.string.operation_failed));
                                onCallsUpdated();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs under endCallLock. Removes the ended call, and when the conference key ends, all of its
     * participants as well. A conference participant is dropped from the conference. An ended
     * current call is replaced by the background call, which is resumed if it is held and
     * controllable. An ended background call clears that slot. Any other id is reported as a
     * terminated waiting call. Exceptions are logged so that the lock is always released.
     */
    private void onCallEnded(String endedCallId) {
        Logger.d(TAG, SUB_TAG + "callEnded " + endedCallId);
        endCallLock.lock();
        try {
            XsiConference conference = (XsiConference) xsiCallsMap.get(XSI_CONFERENCE);
            XsiCall xsiCallEnded = xsiCallsMap.remove(endedCallId);

            if (conference != null && endedCallId.equals(XSI_CONFERENCE)) {
                List<XsiCall> participants = conference.getParticipants();
                for (XsiCall call : participants) {
                    xsiCallsMap.remove(call.getCallId());
                }
            }

            if (conference != null && conference.hasParticipant(xsiCallEnded)) {
                Logger.d(TAG, SUB_TAG + "callEnded confernece participant removed");
                conference.removeParticipant(xsiCallEnded);
            } else if (currentCall != null && endedCallId.equals(currentCall.getCallId())) {
                currentCall = backgroundCall;
                backgroundCall = null;
                if (currentCall != null) {
                    Logger.d(TAG, SUB_TAG
                            + "callEnded currentCall ended, backgroundCall set to current");
                    unholdBackgroundCallOnCallEnd();
                }
            } else if (backgroundCall != null && endedCallId.equals(backgroundCall.getCallId())) {
                Logger.d(TAG, SUB_TAG + "callEnded backgroundCall ended");
                backgroundCall = null;
            } else if (uiListener != null) {
                uiListener.onWaitingCallTerminated();
            }

            // The last call gone closes everything; otherwise the remaining pair is redrawn.
            if (xsiCallsMap.isEmpty()) {
                releaseXsiCallLogic();
            } else {
                updateCallsOnUi();
            }
        } catch (Exception ex) {
            Logger.e(TAG, "onCallEnded - unexpected exception", ex);
        } finally {
            endCallLock.unlock();
        }
    }

    /**
     * Resets all local call state: notification, map, pair and clock. It unregisters from the
     * event package while the channel status is not 0, hides the spinner and tells the
     * communication listener. It can run many times, and each run notifies the listener again.
     */
    public void releaseXsiCallLogic() {
        Logger.d(TAG, SUB_TAG + "releaseXsiCallLogic");

        CallController cc = CallController.getInstance();
        if (cc.getAppNotificationManager() != null) {
            cc.getAppNotificationManager().cancelOngoingCallNotification();
        }

        xsiCallsMap.clear();
        currentCall = null;
        backgroundCall = null;

        cancelCallTimer();

        if (xsiManager != null && xsiManager.getEventChannelStatus() != 0) {
            Logger.d(TAG, SUB_TAG + "close event channel");
            xsiManager.unregisterForEventPackage(2);
        }

        hideBlockingSpinner();
        onCallEnded();
    }

    /**
     * Synchronized with the listener setters, so the listener read here is one that was fully set.
     */
    private synchronized void onCallEnded() {
        if (communicationEventsListener != null) {
            Logger.d(TAG, "[xsi-call-manager] onAllCallsEnded close UI ");
            communicationEventsListener.onCallEnded();
        }
    }

    /**
     * The phone listener is removed first, so an idle event arriving during shutdown cannot start
     * a second release. Afterwards xsiManager is null, and every action method does nothing.
     */
    public void clearXsiCallLogic() {
        CallController cc = CallController.getInstance();
        cc.removePhoneStateListener(xsiPhoneStateListener);
        releaseXsiCallLogic();
        clearXsiManager();
    }

    /**
     * The field is nulled under a class-wide lock, so only one caller gets the old manager. That
     * manager is logged out and released inside the logout callback, whatever the result.
     */
    private void clearXsiManager() {
        synchronized (XsiCallManager.class) {
            final XsiManager zombie = xsiManager;
            if (zombie != null) {
                xsiManager = null;
                zombie.jLogout(new IResultCallback() {
                    @Override
                    public void onRequestFinished(int result, Variant data, int httpResponseCode,
                            Map<String, String> httpResponseHeaders) {
                        zombie.release();
                    }
                });
            }
        }
    }

    /**
     * A completed blind transfer removes the transferred call like any ended call; a failure
     * leaves state as it was and clears the spinner.
     */
    private void onTransferCompleted(String transferredCallId, int code) {
        if (code == 0) {
            onCallEnded(transferredCallId);
        } else {
            Toaster.show(ctx, ctx.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * Runs after the background call was promoted to current; it resumes that call only if it is
     * held and this device has control over it.
     */
    private void unholdBackgroundCallOnCallEnd() {
        if (isCallControlEnabled() && currentCall.isHeld()) {
            toggleHold();
        }
    }

    /**
     * A failed attended transfer keeps both calls and clears the spinner; success has already
     * removed both legs from this user.
     */
    private void onTransferToBackgroundCallCompleted(int code) {
        if (code == 0) {
            releaseXsiCallLogic();
        } else {
            Toaster.show(ctx, ctx.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * A failure whose error code says the call or conference no longer exists is handled as a
     * successful end. Any other failure, including an unreadable error code left at -1, shows a
     * message and hides the spinner but keeps the call.
     */
    private void onEndCallFinished(String callId, int code, Variant data) {
        Logger.d(TAG, SUB_TAG + "onEndCallFinished onRequestFinished " + code + " "
                + data);
        if (code == 0) {
            onCallEnded(callId);
        } else {
            long error = -1;
            try {
                error = data.getSubValue("ErrorInfo/errorCode", 1).getInt();
            } catch (Exception ex) {
                Logger.e(TAG, "onEndCallFinished exception", ex);
            }

            if (error == CALL_NOT_FOUND || error == NO_CONFERENCE_PRESENT) {
                onCallEnded(callId);
            } else {
                Toaster.show(ctx, ctx.getString(R.string.ending_failed));
                hideBlockingSpinner();
            }
        }
    }

    /**
     * After a successful hold, the held call is marked on the UI and the number is dialed. If the
     * hold fails, nothing is dialed, and the refresh clears the spinner.
     */
    private void startNewCallHoldFinished(final String number, final int code, final Variant data) {
        Logger.d(TAG, SUB_TAG + "startNewCall hold currentCall onRequestFinished "
                + code + " " + data);
        if (code == 0) {
            currentCall.hold();
            if (uiListener != null) {
                uiListener.onHoldStateChanged(currentCall);
            }
            startNewCallAfterHold(number);
        } else {
            Toaster.show(ctx,
                    ctx.getResources().getString(R.string.operation_failed));
            updateCallsOnUi();
        }
    }

    /**
     * The returned list is only checked for presence; the call objects themselves are built later
     * from events. The event package is registered only while the channel status is 0, so an open
     * channel is not opened again.
     */
    private void handleCalls(Variant data) {
        if (xsiManager != null) {
            Variant calls = data.getSubValue("Calls/call*", 4);
            if (calls == null) return;
            if (xsiManager.getEventChannelStatus() == 0) {
                Logger.d(TAG, SUB_TAG + "open event channel ");
                xsiManager.registerForEventPackage(2);
            }
        }
    }

    /**
     * An id missing from the map only refreshes the UI. On success the accepted call becomes
     * current and the former current call becomes background; in either case the UI is refreshed,
     * which clears the spinner.
     */
    public void acceptWaitingCall(Activity activity, final String callId) {
        if (xsiManager != null) {
            final XsiCall call = xsiCallsMap.get(callId);
            if (call == null) {
                updateCallsOnUi();
            } else {
                showBlockingSpinner(activity, R.string.answering);
                xsiManager.talk(callId, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            final int httpResponseCode,
                            final Map<String, String> httpResponseHeaders) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Logger.d(TAG, SUB_TAG + "acceptWaitingCall onRequestFinished "
                                        + code + " " + data);
                                if (code == 0) {
                                    endCallLock.lock();
                                    try {
                                        backgroundCall = currentCall;
                                        currentCall = call;
                                    } finally {
                                        endCallLock.unlock();
                                    }
                                } else {
                                    Toaster.show(ctx, ctx.getResources().getString(
                                            R.string.operation_failed));
                                }
                                updateCallsOnUi();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The call is removed from the map before the request, so it disappears locally even if the
     * server rejects the release; the UI is refreshed whatever the result code.
     */
    public void declineIncomingCall(final String callId) {
        if (xsiManager != null) {
            xsiCallsMap.remove(callId);
            xsiManager.releaseCall(callId, true, 0, new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant data,
                        final int httpResponseCode,
                        final Map<String, String> httpResponseHeaders) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCallsOnUi();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows one message per failure. Known error codes get their own text; missing data, a missing
     * code, an unknown code or a parse error get the generic text.
     */
    private void handleErrorCode(Variant data) {
        Logger.d(TAG, SUB_TAG + "handleErrorCode data " + data);

        if (data == null) {
            Toaster.show(ctx, ctx.getResources().getString(
                    R.string.operation_failed));
            return;
        }

        try {
            Variant error = data.getSubValue("ErrorInfo/errorCode", 1);

            if (error == null) {
                Toaster.show(ctx, ctx.getResources().getString(
                        R.string.operation_failed));
            } else {

                long errorCode = error.getInt();
                if (errorCode == ALREADY_AT_MAX_PARTICIPANTS) {
                    Toaster.show(ctx, ctx.getResources().getString(
                            R.string.bw_error_110649));
                } else if (errorCode == BLOCKED_BY_SESSION_ADMIN) {
                    Toaster.show(ctx, ctx.getResources().getString(R.string.bw_error_100026));
                } else if (errorCode == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS) {
                    Toaster.show(ctx, ctx.getResources().getString(R.string.bw_error_100022));
                } else if (errorCode == EMERGENCY_CALL_PRESENT) {
                    Toaster.show(ctx, ctx.getResources().getString(R.string.bw_error_110581));
                } else if (errorCode == NO_CONFERENCE_PRESENT) {
                    Toaster.show(ctx, ctx.getResources().getString(R.string.bw_error_110640));
                } else if (errorCode == NO_CALL_PRESENT) {
                    Toaster.show(ctx, ctx.getResources().getString(R.string.bw_error_101002));
                } else if (errorCode == CALL_ALREADY_IN_CONFERENCE) {
                    Toaster.show(ctx, ctx.getResources().getString(R.string.bw_error_110648));
                } else {
                    Toaster.show(ctx, ctx.getResources().getString(
                            R.string.operation_failed));
                }
            }
        } catch (Exception ex) {
            Toaster.show(ctx, ctx.getResources().getString(
                    R.string.operation_failed));
            Logger.e(TAG, "handleErrorCode exception", ex);
        }
    }

    /**
     * Returns early when a conference already exists, for example one built by merge. Only
     * participants already known in the map are added, and each gets the conference's call
     * control. The answer time starts at now and takes the earliest participant answer, so
     * participants at 2000 and 3500 give 2000. The conference then becomes current, and background
     * is cleared.
     */
    private void onConferenceStarted(Variant eventData) throws TypeException {
        if (xsiCallsMap.get(XSI_CONFERENCE) != null) {
            return;
        }

        Variant conference = eventData.getSubValue("conference");
        if (conference != null) {
            Endpoint endpoint = getEndpointInfo(conference);

            if (endpoint.endpointMatch) {
                boolean callControl = false;
                Variant endpointType = conference.getSubValue("endpoint");
                String type = endpointType.getSubValue("@args/type").getString();
                if (ENDPOINT_MOBILITY.equals(type)) {
                    callControl = CallSettings.getInstance().hasMobilityCallControl();
                }
                else if (ENDPOINT_ANYWHERE.equals(type)) {
                    callControl = CallSettings.getInstance().hasAnywhereCallControl(endpoint.endPointNumber);
                }

                Variant participants =
                        conference
                                .getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
                if (participants != null) {
                    XsiConference xsiConference = new XsiConference();
                    long answerTime = System.currentTimeMillis();
                    List<Variant> list = participants.getList();
                    for (Variant p : list) {
                        String callId = p.getSubValue("callId").getString();
                        XsiCall call = xsiCallsMap.get(callId);
                        if (call != null) {
                            long callAnswerTime = call.getAnswerTime();
                            if (answerTime > callAnswerTime) {
                                answerTime = callAnswerTime;
                            }
                            call.setCallControl(callControl);
                            xsiConference.addParticipant(call);
                        }
                    }

                    xsiConference.setAnswerTime(answerTime);
                    xsiCallsMap.put(XSI_CONFERENCE, xsiConference);

                    backgroundCall = null;
                    currentCall = xsiConference;
                    updateCallsOnUi();
                }
            }
        }
    }

    /**
     * Resumed state is applied only on code 0, but the UI is told on every code, so it redraws
     * from whatever the state now is.
     */
    private void onConferenceResumed(int code) {
        Logger.d(TAG, SUB_TAG + "onConferenceResumed " + code);
        if (currentCall == null) {
            return;
        }
        if (code == 0) { currentCall.resume(); }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    /**
     * Mirrors onConferenceResumed: held state is applied only on code 0, and the listener always
     * gets a refresh.
     */
    private void onConferenceHeld(int code) {
        Logger.d(TAG, SUB_TAG + "onConferenceHeld " + code);
        if (currentCall == null) {
            return;
        }
        if (code == 0) { currentCall.hold(); }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    /**
     * Ignored when no local conference exists. A conference whose endpoint no longer matches this
     * device is ended locally. Otherwise the participant list is synced with the event:
     * participants missing from the event are removed, and ids newly listed are looked up in the
     * map and added.
     */
    private void onConferenceUpdated(Variant eventData) throws TypeException {
        XsiConference existingConference = (XsiConference) xsiCallsMap.get(XSI_CONFERENCE);
        if (existingConference == null) {
            return;
        }

        Variant conference = eventData.getSubValue("conference");
        if (conference != null) {
            Endpoint endpoint = getEndpointInfo(conference);
            if (!endpoint.endpointMatch) {
                onCallEnded(XSI_CONFERENCE);
            } else {
                Variant participants =
                        conference
                                .getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
                if (participants != null) {
                    List<Variant> updatedParticipants = participants.getList();
                    ArrayList<String> updatedParticipantIds = new ArrayList<>();
                    for (Variant p : updatedParticipants) {
                        String callId = p.getSubValue("callId").getString();
                        updatedParticipantIds.add(callId);
                    }

                    List<XsiCall> existingParticipants = existingConference.getParticipants();
                    for (XsiCall p : existingParticipants) {
                        if (!updatedParticipantIds.contains(p.getCallId())) {
                            existingConference.removeParticipant(p);
                        }
                    }

                    for (String id : updatedParticipantIds) {
                        XsiCall call = xsiCallsMap.get(id);
                        if (!existingConference.hasParticipant(call)) {
                            existingConference.addParticipant(call);
                        }
                    }

                    updateCallsOnUi();
                }
            }
        }
    }

    /**
     * With one participant left, that call takes the conference's slot: current if the conference
     * was current, background otherwise. With any other count, the conference and all its
     * participants are removed as an ended call.
     */
    private void onConferenceReleased() {
        XsiConference conference = (XsiConference) xsiCallsMap.get(XSI_CONFERENCE);
        if (conference != null) {
            List<XsiCall> participants = conference.getParticipants();
            int size = participants.size();
            if (size == 1) {
                xsiCallsMap.remove(XSI_CONFERENCE);

                if (conference.equals(currentCall)) {
                    currentCall = participants.get(0);
                } else {
                    backgroundCall = participants.get(0);
                }

                updateCallsOnUi();
            } else {
                onCallEnded(XSI_CONFERENCE);
            }
        }
    }

    /**
     * Result of endpoint matching. The number stays null when matching was skipped because a
     * controllable call exists, and extractCallDetails reads that null as full call control.
     */
    private static class Endpoint {
        boolean endpointMatch = false;
        String endPointNumber = null;
    }

    /**
     * Ties XSI state to the native call. Idle releases everything, while off-hook and ringing
     * start or repeat the fetch through initXsiCallLogic. Other states are ignored.
     */
    private class XsiPhoneStateListener implements TelephonyStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    releaseXsiCallLogic();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    initXsiCallLogic();
                default:
                    break;
            }
        }
    }

}
