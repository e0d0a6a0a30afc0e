/*
 * Defines the operations the rest of the app uses to drive calling: one-time configuration and
 * later updates, screen-state and communication-event listeners, queries about calls, features and
 * SIP state, number-chosen actions for new calls, transfers and conferences, and teardown.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.connection.SipConnection;
import com.belrito.android.common.invite.CallInfoLoader;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.screen.ScreenStateListener;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

public interface ICallController {
    
    /**
     * Takes the server address, feature flags, the call info loader, the XSI client and the chat
     * activity class in one call; updateConfiguration later accepts only the address and the first
     * four flags.
     */
    void configure(String serverAddress, boolean chatEnabled, boolean desktopShareEnabled, boolean videoCallEnabled, boolean meetingsCallEnabled, boolean hamburgSettingsEnabled, boolean UVSEnabled, CallInfoLoader tempnotificationLoader, XsiClient xsiManager, Class<?> chatActivity);
    /**
     * Each add has a matching remove taking the same listener type, like the communication-events
     * pair below.
     */
    void addScreenstateListener( ScreenStateListener screenstateListener );
    void removeScreenstateListener( ScreenStateListener screenstateListener );

    void setCommunicationEventsListener( CommunicationEventsListener pListener ); 
    void removeCommunicationEventsListener( CommunicationEventsListener pListener ); 
    
    CallNotificationManager getAppNotificationManager();
    
    boolean isSipActive();

    boolean onNewPushNotification( HashMap<String, String> keyvalues );
    
    boolean hasUCConfiguration();

    boolean isVideoEnabled();
    
    boolean isUvsVideoEnabled();
    
    boolean isUvsAudioEnabled();
 
    boolean isAudioEnabled();

    boolean isCallParkEnabled();
    
    boolean isCallPullEnabled();

    boolean isTablet();
    
    boolean isCurrentlyCalling();

    boolean isCurrentCall( int pCallId );

    boolean hasBackgroundCalls();
    
    boolean hasBackgroundXsiCalls();

    SipConnection getSipConnectionManager();

    boolean isSipConnected();

    void onNumberChosen( Activity activity, String phoneNumber, String pName );
    
    boolean isTestCall( String phoneNumber );
    
    Call getCurrentCall();
    void notifyApplicationOnBackground();

    Call getCall(int callId);
    
    /**
     * Declares XsiException, unlike getCachedCallSettingsData below, which declares no checked
     * exception.
     */
    CallSettingsData getCallSettingsData() throws XsiException;
    
    CallSettingsData getCachedCallSettingsData();

    ArrayList<Call> getAllCalls();

    /**
     * Three ways to use a chosen number during a call: transfer directly, transfer after talking
     * first, or add it to a conference.
     */
    void onNumberChosenTransferDirect( Activity activity, String phoneNumber );

    void onNumberChosenTransferTalkFirst( Activity activity, String phoneNumber );

    void onNumberChosenConference( Activity activity, String phoneNumber );

    void endCall( int id ); 
    
    int getNewMissedCallsCount();

    boolean isScreenOff();

    /**
     * Accepts a replacement XSI client, while deinit takes no arguments.
     */
    void recreateXsiManagers( XsiClient xsiManager );
    void deinit();
    
    void sendDTMF( char pDigit );
    
    void setLoggingInfo( boolean debugEnabled, boolean fullDebugEnabled, String sdCardMount, String userName );

    void unregisterPushToken();

    /**
     * The video and voice variants for starting a new call from a chosen number both take the
     * parent activity.
     */
    void onNumberChosenNewVideoCall( Activity parentActivity, String phoneNumber );

    void onNumberChosenNewVoiceCall( Activity parentActivity, String phoneNumber );

    void setColorProvider( ColorProvider colorProvider );

    void updateConfiguration( String sipAddress, boolean chatEnabled, boolean desktopShareEnabled, boolean videoCallEnabled, boolean meetingsCallEnabled );

    ICallRequestMode getChooserMode();

    int getVMCount();

    void refreshPushToken();

    boolean isNativeCallInProgress();


}
