/*
 * Declares what the call layer needs from the hosting application: MyRoom and conference lookups,
 * avatar and notification images, call-state and logout signals, settings and restore-info
 * storage, and a set of configuration flags and line ports.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.CallSettingsData;

public interface ICallCallbacks {
    boolean toShowNumberOnLogin();

    ConferenceData getMyRoomInfoData();

    /**
     * The duration arrives as a preformatted string, not a number.
     */
    void onCurrentCallDurationChanged(Call m, String duration);

    String getRoomCallName(Call m);

    void requestNumber(int callerType);

    int getMessageCount();

    void onForceLogout();

    /**
     * Takes one argument fewer than MyRoomDataManager.getConferenceData, which also accepts a
     * bridge id.
     */
    ConferenceData getConferenceData(String cleanURL, String locusId, String pin);

    String getCallPushToken();

    void displayProfileImage(String userName, String name, ImageView avatar);

    void displayImage(String userName, String name, ImageView avatar);

    String getShortNameOrder();

    void refreshChatInfoForCall(Call m);

    Bitmap getCallNotificationDisplayImage(Call m);

    void notifyInCall();

    void notifyNoCall();

    String getBusinessPhoneNumber();

    void onNewCallPushNotification();

    String getApplicationName();

    boolean areLogsDisabled();

    boolean isFipsEnabled();

    boolean areAllHTTPCertificatesAllowed();

    boolean hasFunctionChat();

    void storeCallSettings(CallSettingsData callSettingsData);

    /**
     * Paired with clearRestoreInfo, which takes no arguments.
     */
    void storeRestoreInfo(String username, CallSettingsData callSettings);
    
    void clearRestoreInfo();

    boolean isUsingTokenForXsiAuthentication();

    String getNameDisplayOrder();

    String getFormFactor();

    boolean isOldLoginProcedure();

    void onPNForceLogout();

    String getOwnLinePort();

    String getScaIncomingLinePort();

    String getScaOutgoingLinePort();
}
