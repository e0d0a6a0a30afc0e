/*
 * Accepts push payloads, turns the five known types into notification objects, queues them in
 * pendingNotifications and drains the queue from its head. Voice mail, ring splash and deregister
 * pushes are handled at once. New call and call update pushes need a connected SIP session;
 * without one, the handler registers itself as a SipConnectionListener, starts a push-triggered
 * login and keeps the push queued. The login callbacks resume draining on a new thread, retrying
 * until connected or until the two-minute window set by the last consumed push has passed.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.PushPreferences;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;

import org.belrito.android.common.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class handles incoming push notifications. The processing of the incoming push notifications will
 * be cached and processed subsequently.
 */
public class PushNotificationHandler implements SipConnectionListener {

    /** The logging tag. */
    private static final String LOG_TAG = Logger.getTag(PushNotificationHandler.class);
    
    /** The list of pending notifications to process */
    private final ArrayList<PushNotification> pendingNotifications = new ArrayList<PushNotification>();
    
    /** The expiry time of network retry, two minutes. */
    private long expiryTime = -1;

    /**
     * Processes the received push notification and returns whether it is consumed or not.
     * 
     * @param data The data for the push.
     */
    public final boolean onPushReceived(HashMap<String, String> data) {
        // Check that the push is for the current registration.
        String id = PushPreferences.getRegistrationId();
        String pushNotificationRegId = data.get("registrationId");
        // A push is ignored, and reported as not consumed, unless its registrationId equals the
        // stored id. An empty stored id rejects every push.
        if (TextUtils.isEmpty(id) || !(id.equals(pushNotificationRegId))) {
            return false;
        }

        // Check network status
        CallController.getInstance().getSipConnectionManager().refreshNetworkState();

        boolean consumed = false;
        // Unknown or missing types leave consumed false, so nothing is queued or processed.
        String type = data.get("type");
        if (PushNotification.TYPE_NEW_CALL.equals(type)) {
            NewCallPushNotification push = new NewCallPushNotification();
            push.parse(data);
            pendingNotifications.add(push);
            consumed = true;
        } else if (PushNotification.TYPE_DEREGISTER.equals(type)) {
            DeregisterPushNotification push = new DeregisterPushNotification();
            push.parse(data);
            pendingNotifications.add(push);
            consumed = true;
        } else if (PushNotification.TYPE_CALL_UPDATE.equals(type)) { 
            CallUpdatePushNotification push = new CallUpdatePushNotification();
            push.parse(data);
            pendingNotifications.add(push);
            consumed = true;
        } else if (PushNotification.TYPE_MWI.equals(type)) {
            VoiceMailPushNotification push = new VoiceMailPushNotification();
            push.parse(data);
            pendingNotifications.add(push);
            consumed = true;
        } else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
            RingSplashPushNotification push = new RingSplashPushNotification();
            push.parse(data);
            pendingNotifications.add(push);
            consumed = true;
        }
        if (consumed) {
            // two minutes
            expiryTime = System.currentTimeMillis() + 120000L;
            processPendingNotifications();
        }
        return consumed;
    }

    /**
     * Processes pending notifications. The processing requires SIP connection, so it waits until it is in
     * a good state to process push notifications.
     */
    private void processPendingNotifications() {
        // The list itself is the lock. The recursive calls re-enter the same monitor, which Java
        // allows, and each handles the new head until the queue is empty or waiting for SIP.
        synchronized (pendingNotifications) {
            if (!pendingNotifications.isEmpty()) {

                // Only the head item is handled per call, so pushes are processed in arrival
                // order.
                final PushNotification push = pendingNotifications.get(0);
                final CallController controller = CallController.getInstance();
                final SipConnectionManager sipCon = controller.getSipConnectionManager();
                final Context ctx = controller.getContext();
                if (PushNotification.TYPE_DEREGISTER.equalsIgnoreCase(push.getType())) {

                    // This branch does not recurse, so any remaining pushes stay queued until the
                    // next trigger, unless the token-limit case clears them.
                    pendingNotifications.remove(push);

                    String ureason = ((DeregisterPushNotification) push).getReason();
                    if ("DeviceTokenLimitExceeded".equals(ureason)) {
                        Toaster.show(ctx, ctx.getString(R.string.push_notification_deregister));
                        pendingNotifications.clear();
                        
                        // Without a cached UC configuration, the restore info, registration id and
                        // token are cleared locally. With one, the controller's forced logout
                        // takes over.
                        if (!controller.hasUCConfiguration()) {
                            controller.clearRestoreInfo();
                            PushPreferences.setRegistrationId(null);
                            PushPreferences.setPushToken(null);
                        } else {
                            controller.onPNForceLogout();
                        }
                        
                    } else if ("RegistrationFailed".equals(ureason)) {
                        // Perform registration refresh
                        PushPreferences.setRegistrationId(null);
                        PushPreferences.setPushToken(null);
                        
                        // Both ids are cleared in either case. With a cached configuration a new
                        // push token is requested; otherwise only the restore info is cleared. Any
                        // other reason simply drops the push.
                        if (!controller.hasUCConfiguration()) {
                            controller.clearRestoreInfo();
                        } else {
                            controller.refreshPushToken();
                        }
                    }
                } else if (PushNotification.TYPE_MWI.equals(push.getType())) {

                    pendingNotifications.remove(push);

                    controller.notifyVoiceMailMessageCountChanged(((VoiceMailPushNotification) push).getMessageCount());
                    processPendingNotifications();
                } else if (PushNotification.TYPE_RING_SPLASH.equals(push.getType())) {

                    pendingNotifications.remove(push);
                    
                    controller.notifyRingSplash();
                    processPendingNotifications();                    
                } else {
                    // New call and call update pushes reach this point. They are removed only once
                    // SIP is connected, so while a login is pending the push stays at the head.
                    if (controller.isSipActive()) {
                        if (sipCon.isSipConnected()) {
                            // Connected to server, so we handle the notification now.
                            Logger.debug(LOG_TAG, "[reconnectSip] handle notification");
                            pendingNotifications.remove(push);
                            
                            if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(push.getType())) {
                                // Both types record the pushed call id with the SIP call manager.
                                // Only a new call push also triggers onNewCallPushNotification.
                                controller.getSipCallManager().addPushCallId(((NewCallPushNotification) push).getCallId());
                                controller.onNewCallPushNotification();
                            } else if (PushNotification.TYPE_CALL_UPDATE.equals(push.getType())) {
                                controller.getSipCallManager().addPushCallId(((CallUpdatePushNotification) push).getCallId());
                            }
                            processPendingNotifications();
                        } else {
                            // SIP connection required
                            if (controller.hasUCConfiguration()) {
                                // There is cached config, we initiate the log in from push process.
                                Logger.debug(LOG_TAG, "[reconnectSip] initSIPFromPush ");
                                // The listener is registered before the login starts, and the push
                                // stays queued for the completion callback.
                                sipCon.addListener(this);
                                sipCon.initSipFromPush();
                            } else {
                                Logger.warn(LOG_TAG,
                                        "[reconnectSip] initSIPFromPush - there is no cached config");
                                // Without a cached configuration no login can start, so every
                                // queued push is dropped.
                                pendingNotifications.clear();
                            }
                        }
                    } else {
                        Logger.warn(LOG_TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
                        
                        // Create Missed Call notification
                        if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(push.getType())) {
                            String caller = ((NewCallPushNotification) push).getDisplayName();
                            if (!TextUtils.isEmpty(caller)) {
                                controller.getAppNotificationManager().notifyMissedCall(caller);
                            }
                        }
                        
                        // it is not logged in, no point to keep the notifications
                        pendingNotifications.clear();
                    }
                }
            }
        }
    }

    /* {@inheritDoc} */
    @Override
    public void onSipLoginCompleted() {
        Logger.debug(LOG_TAG, "[reconnectSip] onSipLoginCompleted");
        // A full login is handled the same way as a quick login.
        onSipQuickLoginCompleted();
    }

    /* {@inheritDoc} */
    @Override
    public void onSipQuickLoginCompleted() {
        Logger.debug(LOG_TAG, "[reconnectSip] onSipQuickLoginCompleted");
        final SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
        // The listener is removed first. If processing has to start another login, it registers
        // itself again.
        connectionManager.removeListener(this);

        // Check if connected or more than two minutes elapsed.
        if (!(connectionManager.isSipConnected()) && (System.currentTimeMillis() >= expiryTime)) {
            Logger.warn(LOG_TAG,
                    "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
            pendingNotifications.clear();
        } else {
            // Draining runs on a new thread rather than on the callback's thread.
            new Thread() {
                @Override
                public final void run() {
                    processPendingNotifications();
                }
            }.start();
        }
    }

    /* {@inheritDoc} */
    @Override
    public void onSipLogoutCompleted() {
        Logger.debug(LOG_TAG, "[reconnectSip] onSipLogoutCompleted");
        // After logout, queued pushes are left untouched. Only the listener and the restore info
        // are removed.
        CallController.getInstance().getSipConnectionManager().removeListener(this);
        CallController.getInstance().clearRestoreInfo();
    }
    
    /* {@inheritDoc} */
    @Override
    public void onCallFunctionalityAvailable() {
        Logger.debug(LOG_TAG, "[reconnectSip] onCallFunctionalityAvailable");
    }

    /* {@inheritDoc} */
    @Override
    public void onCallFunctionalityUnavailable() {
        Logger.debug(LOG_TAG, "[reconnectSip] onCallFunctionalityUnavailable");
    }
}
