package com.belrito.android.common.invite;

import android.content.Context;

import com.belrito.android.logging.Logger;
import com.belrito.android.logging.Toaster;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.XsiErrors;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manager of functions related to the mobility feature.
 */
public class MobilityManager {

    private final static String TAG = MobilityManager.class.getSimpleName();

    /**
     * Null until activateMobility succeeds. The getters and setters below dereference it, so check
     * hasMobilityData first.
     */
    private MobilityData mobilityData;
    /**
     * Last state accepted by the server. updateMobility restores mobilityData from it when a
     * request fails.
     */
    private MobilityData backupMobilityData;

    /**
     * Activate mobility for the logged in user. Performs a get mobility request
     *
     * @param context context that is used to show possible Toast with errors
     * @return true if success, false otherwise
     */
    public final boolean activateMobility(final Context context) {
        try {
            final XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiClient();
            // Above version 21 only the identity matching the own number is fetched. Older servers
            // return one mobility record, requested with the version-20 flag.
            if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                //get mobile identities and set them locally
                final MobileIdentity activeMobileIdentity = PushLocationManager.getMatchingMobileIdentity(CallSettings.getInstance().getOwnPhoneNumber());
                // No identity matches the own number: a message is shown, and the loaded data and
                // CallSettings stay unchanged.
                if (activeMobileIdentity == null) {
                    Toaster.show(context, context.getString(R.string.incorrect_my_telephone_number));
                    return false;
                }
                mobilityData = xsiClient.getMobileIdentity(activeMobileIdentity.getUrl());
                mobilityData.setMobileIdentity(activeMobileIdentity);
                CallSettings.getInstance().setIdentityEnabled(activeMobileIdentity.isEnabled());
            } else {
                mobilityData = xsiClient.getMobilityData(CallSettings.getInstance().isBroadWorksVersionAbove20());
            }
            // Backed up before publishing, so the backup and CallSettings hold the same state.
            saveBackup();
            CallSettings.getInstance().setMobilityData(mobilityData);
            return true;
        } catch (XsiException e) {
            XsiErrors.showXsiError(context, e);
            Logger.error(TAG, "", e);
            return false;
        }
    }

    /**
     * Update mobility for the logged in user. Performs an update mobility request
     *
     * @param context to be used to show possible error (toast) messages
     * @return true if success, false otherwise
     */
    public final boolean updateMobility(final Context context) {

        try {
            final XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiClient();
            if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                // The setters only change the local data; nothing reaches the server until this
                // call.
                xsiClient.updateMobilityIdentity(mobilityData);
            } else {
                xsiClient.setMobilityData(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
            }
            // After a successful update the new state becomes the rollback point.
            saveBackup();
        } catch (XsiException e) {
            XsiErrors.showXsiError(context, e);
            Logger.error(TAG, "", e);
            try {
                // Rolls local edits back to the last successful state and republishes it. This
                // requires a prior successful activateMobility. If cloning fails, the edited data
                // stays in place.
                this.mobilityData = (MobilityData) backupMobilityData.clone();
                CallSettings.getInstance().setMobilityData(mobilityData);
            } catch (CloneNotSupportedException e1) {
                Logger.error(TAG, "", e1);
            }
            return false;
        }
        return true;
    }

    private void saveBackup() {
        try {
            // Kept as a clone rather than a shared reference. If cloning fails, the previous
            // backup remains.
            backupMobilityData = (MobilityData) mobilityData.clone();
        } catch (CloneNotSupportedException e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Get the phone to the 'Call Everywhere' service.
     *
     * @return The mobile phone number
     */
    public final String getMobilePhoneNumber() {
        return mobilityData.getMobilePhoneNumber();
    }

    /**
     * Set the phone to the 'Call Everywhere' service.
     *
     * @param mobilePhoneNumber The mobile phone number
     */
    public final void setMobilePhoneNumber(final String mobilePhoneNumber) {
        this.mobilityData.setMobileNumber(mobilePhoneNumber);
    }

    /**
     * Get the other phones to ring.
     *
     * @return The extra phone numbers to ring
     */
    public final String getPhonesToRing() {
        return mobilityData.getPhonesToRing();
    }

    /**
     * Set the other phones to ring.
     *
     * @param phonesToRing The extra phone numbers to ring
     */
    public final void setPhonesToRing(final String phonesToRing) {
        this.mobilityData.setDevicesToRing(phonesToRing);
    }

    /**
     * Set the alerting of CallThrouh requests.
     *
     * @param toAlertClickToDialCalls True if the CallThrough requests should be alerted
     */
    public final void setAlertClickToDial(final boolean toAlertClickToDialCalls) {
        this.mobilityData.setAlertClickToDialCalls(toAlertClickToDialCalls);
    }

    /**
     * The mobility service is active or inactive.
     *
     * @return <code>true</code> if it is <em>active</em>, otherwise <code>false</code>
     */
    public final boolean isMobilityActive() {
        return mobilityData.isActive();
    }

    /**
     * Set whether the mobility service is active.
     *
     * @param isActive True if active
     */
    public final void setMobilityActive(final boolean isActive) {
        this.mobilityData.setActive(isActive);
    }

    /**
     * Set the alerting of group paging calls.
     *
     * @param toAlertGroupPagingCalls True if the group paging calls should be alerted
     */
    public final void setAlertGroupPaging(final boolean toAlertGroupPagingCalls) {
        this.mobilityData.setAlertGroupPagingCalls(toAlertGroupPagingCalls);
    }

    /**
     * Get the alerting status of CallThrough requests.
     *
     * @return true if the CallThrough requests should be alerted
     */
    public final boolean isAlertClickToDial() {
        return mobilityData.isAlertClickToDial();
    }

    /**
     * Set the Mobility Call Control feature.
     *
     * @param hasCallControl <code>True</code> if Call Control should be redirected to the mobile client
     */
    public final void setCallControl(final boolean hasCallControl) {
        this.mobilityData.setCallControl(hasCallControl);
    }

    /**
     * Get the alerting status of group paging calls.
     *
     * @return true if the group paging calls should be alerted
     */
    public final boolean isAlertGroupPaging() {
        return mobilityData.isAlertGroupPaging();
    }

    /**
     * Set the Mobility Block Caller Identity feature.
     *
     * @param toUseDiversionInhibitor true if the Caller Identity should be blocked id shown calls
     */
    public final void setDiversionInhibitor(final boolean toUseDiversionInhibitor) {
        this.mobilityData.setUseDiversionInhibitor(toUseDiversionInhibitor);
    }

    /**
     * Get the status of Mobility Call Control Feature.
     *
     * @return true if Call Control should be redirected to the mobile client
     */
    public final boolean hasCallControl() {
        return mobilityData.hasCallControl();
    }

    /**
     * Set the use of Answer Confirmation.
     *
     * @param hasAnswerConfirmation True to use Answer Confirmation
     */
    public final void setAnswerConfirmation(final boolean hasAnswerConfirmation) {
        this.mobilityData.setAnswerConfirmationRequired(hasAnswerConfirmation);
    }

    /**
     * Get the status of the Caller Identity Feature.
     *
     * @return true if the Caller Identity should not be shown on Call Control requests
     */
    public final boolean useDiversionInhibitor() {
        return this.mobilityData.useDiversionInhibitor();
    }

    /**
     * Get the status of the Answer Confirmation Feature.
     *
     * @return true if extra digits are required to answer an incoming Callthrough call
     */
    public final boolean hasAnswerConfirmation() {
        return mobilityData.hasAnswerConfirmation();
    }

    /**
     * Check if {@link MobilityData} has been loaded.
     *
     * @return true if {@link MobilityData} has been loaded, false otherwise
     */
    public final boolean hasMobilityData() {
        return this.mobilityData != null;
    }
}
