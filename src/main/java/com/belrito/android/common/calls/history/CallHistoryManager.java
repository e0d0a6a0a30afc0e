/*
 * Keeps one shared manager that downloads the user's call log on a background thread, matches each
 * record to a contact, and then hands the result to a listener. fetchLatestCallHistory starts a
 * download. If a download is still running, it only redirects that download's result to the new
 * listener. getCurrentCallLogData returns that download's data once it has finished, and clear
 * detaches the listener and forgets the download. The static helpers turn a CallRecord into a
 * display number and an avatar, using the contact id that the download stored on the record.
 */
package com.belrito.android.common.calls.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.contacts.LocalContactSearch;
import com.belrito.android.common.avatar.AvatarHelper;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.groupchat.XmppContact;
import com.belrito.android.util.ContactUtils;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Contact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.helpers.ContactNames;
import com.welmelin.android.common.helpers.PresenceUi;

import java.util.HashMap;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Call history manager
 */
public class CallHistoryManager {
    /**
     * Call history manager instance.
     */
    private static volatile CallHistoryManager instance = null;

    /**
     * getCallLogNumber compares a number against these values ignoring case and treats a match as
     * no number, so "PRIVATE" or "anonymous" count as well.
     */
    public static final String CALL_LOG_UNAVAILABLE = "Unavailable";
    public static final String CALL_LOG_PRIVATE = "Private";
    public static final String CALL_LOG_ANONYMOUS = "Anonymous";
    /**
     * Holds the most recent download, null before the first fetch and after clear. It is volatile
     * so that getCurrentCallLogData, which takes no lock, sees a replacement made under the lock
     * in fetchLatestCallHistory.
     */
    private volatile XsiCallHistorDownloadRunnable xsiCallHistorDownloadRunnable;

    /**
     * Returns the call history manager instance, creating it on first use.
     * 
     * @return The {@link CallHistoryManager} instance.
     */
    public static CallHistoryManager getInstance() {
        // Double-checked locking: the unlocked test skips the monitor once the instance exists,
        // and the second test stops two threads that both saw null from each creating one.
        // volatile makes the fully built object visible to other threads.
        if (instance == null) {
            synchronized (CallHistoryManager.class) {
                if (instance == null) {
                    instance = new CallHistoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Downloads latest call history data from server. It will execute only if it is not running.
     * 
     * @param callHistoryTab The call history tab.
     */
    public synchronized void fetchLatestCallHistory(CallHistoryFetchListener callHistoryTab) {
        // If the current download accepts the listener, it is still running and will report to it,
        // so no second thread starts. A null runnable, or one that returns false because it has
        // finished, leads to a fresh download thread.
        if (xsiCallHistorDownloadRunnable == null
                || !xsiCallHistorDownloadRunnable.setListenerIfRunning(callHistoryTab)) {
            xsiCallHistorDownloadRunnable = new XsiCallHistorDownloadRunnable(callHistoryTab);
            new Thread(xsiCallHistorDownloadRunnable, "XsiCallHistorDownloadThread").start();
        }
    }

    /**
     * Gets current call log data.
     * 
     * @return A CallLogData object.
     */
    public CallLogData getCurrentCallLogData() {
        // Only a finished download's data is returned. While a replacement download runs, callers
        // get empty data even if an earlier download succeeded. If the fetch call itself threw,
        // the data is the empty CallLogData set in the constructor.
        if (xsiCallHistorDownloadRunnable != null && xsiCallHistorDownloadRunnable.isFinished()) {
            return xsiCallHistorDownloadRunnable.latestCallLogData; 
        } else {
            return new CallLogData(); // Returns empty data while no download has finished
        }
    }
    
    /**
     * The listener is detached first, so a download still running finishes without notifying
     * anyone. Dropping the reference makes getCurrentCallLogData return empty data and makes the
     * next fetch start a new thread.
     */
    public void clear() {
        if (xsiCallHistorDownloadRunnable != null) {
            xsiCallHistorDownloadRunnable.setListener(null);
            xsiCallHistorDownloadRunnable = null;
        }
    }
    
    /**
     * Downloads latest call history data runnable
     */
    private static class XsiCallHistorDownloadRunnable implements Runnable {
        
        /**
         * Guarded by this object's monitor rather than volatile; every read and write happens
         * inside a synchronized method or block.
         */
        private CallHistoryFetchListener callHistoryFetchListener;
        private volatile boolean isFinished;
        /**
         * Replaced by the server result before contact matching runs, so getCurrentCallLogData
         * reads it only after isFinished shows the matching is done.
         */
        private volatile CallLogData latestCallLogData;
        
        public XsiCallHistorDownloadRunnable(CallHistoryFetchListener callHistoryTab) {
            this.isFinished = false;
            this.latestCallLogData = new CallLogData();
            setListener(callHistoryTab);
        }
        
        public synchronized void setListener(CallHistoryFetchListener callHistoryFetchListener) {
            this.callHistoryFetchListener = callHistoryFetchListener;
        }

        /**
         * Runs under the same lock as the finishing step of run. A listener accepted here (true)
         * is therefore the one run notifies. Once the download has finished, it returns false and
         * leaves the old listener untouched.
         */
        private synchronized boolean setListenerIfRunning(CallHistoryFetchListener listener) {
            if (isFinished) {
                return false;
            }
            this.callHistoryFetchListener = listener;
            return true;
        }
        
        public boolean isFinished() {
            return isFinished;
        }

        @Override
        public void run() {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            XsiException fetchError = null;
            try {
                // Video-licensed users get the enhanced call log, others the basic one. The
                // matching below sets a directory name only on records that report themselves as
                // enhanced.
                if (LicenseManager.getInstance().isVideoLicensed()) {
                    latestCallLogData = app.getXsiClient().getEnhancedCallLogs();
                } else {
                    latestCallLogData = app.getXsiClient().getBasicCallLogs();
                }
                

                LocalContactSearch localContactsManager =
                        new LocalContactSearch(ClientCommonApplication.getInstance());
                // Per-download caches keyed by formatted number. A null lookup result is stored
                // too, and containsKey, not a null from get, tells a cached miss from an unseen
                // number. For example, ten calls from one number cost a single address book
                // lookup.
                HashMap<String, Contact> foundExtendedContacts = new HashMap<String, Contact>();
                HashMap<String, String> foundLocalContacts = new HashMap<String, String>();
    
                for (CallRecord callLog : latestCallLogData.getAllCalls()) {
    
                    String number = callLog.getFormattedNumber();
    
                    /*
                     * Contact lookup will be time consuming especially if there are many call
                     * records. So we need to cache the already found contacts.
                     */
                    Contact extendedContact;
                    if (foundExtendedContacts.containsKey(number)) {
                        extendedContact = foundExtendedContacts.get(number);
                    } else {
                        extendedContact = app.getXmppContactManager().getAddressBook().findContactByNumber(number);
                        foundExtendedContacts.put(number, extendedContact);
                    }
    
                    if (extendedContact != null) {
    
                        callLog.setContactId(extendedContact.getId());
    
                    } else {
    
                        // In first priority get name from local address book
                        String localContactName = null;
                        // The local name is looked up and cached only when the record's display
                        // name is empty or "unavailable" in any case. Otherwise localContactName
                        // stays null, nothing is cached, and the server name is kept.
                        if (foundLocalContacts.containsKey(number)) {
                            localContactName = foundLocalContacts.get(number);
                        } else {
                            String displayName = callLog.getDisplayName();
                            if (TextUtils.isEmpty(displayName)
                                    || "unavailable".equalsIgnoreCase(displayName)) {
                                localContactName = localContactsManager.getContactName(number);
                                foundLocalContacts.put(number, localContactName);
                            }
                        }
    
                        if (!TextUtils.isEmpty(localContactName)) {
    
                            // Missed enhanced calls take the local name as their called directory
                            // name; every other record has it set as its name.
                            if (callLog.isEnhanced() && callLog.isMissed()) {
                                callLog.setCalledDirectoryName(localContactName);
                            } else {
                                callLog.setName(localContactName);
                            }
                        }
    
                    }
                }
                
            } catch (XsiException e) {
                fetchError = e;
            }
            
            CallHistoryFetchListener listener;
            // Setting isFinished and reading the listener in one block means a concurrent
            // setListenerIfRunning either lands first and is notified, or comes after and returns
            // false.
            synchronized (this) {
                isFinished = true;
                listener = callHistoryFetchListener;
            }
            // The listener is called on this download thread, not on the UI thread. With a null
            // listener, for example after clear, the result is kept but nobody is told.
            if (listener != null) {
                if (fetchError == null) {
                    listener.onCallLogsFetched(latestCallLogData);
                } else {
                    listener.onCallLogsFetchFailed(fetchError);
                }
            }
        }
        
    }

    /**
     * Get call log number to display.
     * 
     * @param callLogInfo A CallRecord object.
     * @param ctx The context.
     * @param useDefault Whether to use default string in case a number is not available.
     * @return The call log number as a String.
     */
    public static String getCallLogNumber(
            CallRecord callLogInfo,
            Context ctx,
            boolean useDefault) {
        String number = callLogInfo.getFormattedNumber();
        // An empty number, or any of the three placeholder values ignoring case, counts as
        // missing. For example, "private" becomes the no_number string when useDefault is true and
        // "" when it is false, while "+6491234567" is returned unchanged.
        if (TextUtils.isEmpty(number)
                || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(number)
                || CALL_LOG_PRIVATE.equalsIgnoreCase(number)
                || CALL_LOG_ANONYMOUS.equalsIgnoreCase(number)) {

            if (useDefault) {
                number = ctx.getString(R.string.no_number);
            } else {
                number = "";
            }
        }
        return number;
    }

    /**
     * Display Avatar Image or Initials.
     * 
     * @param callLogInfo A CallRecord object.
     * @param imageView The {@link ImageView} for avatar.
     */
    public static void populateAvatar(CallRecord callLogInfo, ImageView imageView) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Uses the contact id stored during the download. When no address book contact is found,
        // the record is treated as a plain number in the else branch.
        Contact extendedContact = app.getXmppContactManager().getAddressBook()
                .getContact(callLogInfo.getContactId());

        if (extendedContact != null) {
            // A contact with an XMPP identity gets its loaded avatar. Otherwise, one with
            // conference numbers gets the tinted conference image, and any other contact gets the
            // initials of its name.
            XmppContact xmppContact = ContactNames.getXmppContact(extendedContact);

            if (xmppContact != null) {
                String contactName = ContactNames.getContactNameOrXmpp(extendedContact,
                        xmppContact);
                app.getCachedAvatarLoader().loadAvatar(xmppContact.getJid(), imageView, contactName);

            } else if (!extendedContact.getConferenceNumbers().isEmpty()) {
                Drawable avatarDrawable = PresenceUi.getTintedDrawable(R.drawable.avatar_conference,
                        R.color.PrimaryButton);
                imageView.setImageDrawable(avatarDrawable);

            } else {
                String contactName = ContactNames.getExtendedContactName(extendedContact);
                AvatarHelper.showInitials(imageView, contactName);
            }

        } else {
            ConferenceData myConferenceRoomEndpoint = ChatManager.getInstance()
                    .getMyRoomData();

            boolean myConferenceRoomEndpointFound = false;
            String number = callLogInfo.getFormattedNumber();
            boolean hasExternalId = TextUtils.isEmpty(number) == false;
            // Both the record number and the user's room number must be non-empty before
            // libphonenumber compares them.
            boolean hasConferenceId = TextUtils.isEmpty(myConferenceRoomEndpoint.getRoomNumber()) == false;

            if (hasExternalId && hasConferenceId) {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                PhoneNumberUtil.MatchType matchType = phoneNumberUtil.isNumberMatch(number,
                        myConferenceRoomEndpoint.getRoomNumber());
                // Any result other than NO_MATCH and NOT_A_NUMBER counts as a match, so
                // EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH all mark the caller as the user's own
                // conference room. For example, national and international forms of one number
                // still match.
                myConferenceRoomEndpointFound = PhoneNumberUtil.MatchType.NO_MATCH
                        .equals(matchType) == false
                        && PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType) == false;
            }
            

            // Show conference room image for conference room and also for test
            // call.
            if (app.getCallController().isTestCall(number)
                    || myConferenceRoomEndpointFound) {
                Drawable avatarDrawable = PresenceUi.getTintedDrawable(R.drawable.avatar_conference,
                        R.color.PrimaryButton);
                imageView.setImageDrawable(avatarDrawable);

            } else {
                String displayName = callLogInfo.getDisplayName();
                // Unmatched numbers show initials derived from the record's display name.
                String contactName = ContactUtils.getInitialsFromName(displayName);
                AvatarHelper.showInitials(imageView, contactName);
            }

        }
    }

}
