package com.belrito.android.common.contacts;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.invite.CallInfoLoader;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.util.ContactUtils;
import com.welmelin.android.common.helpers.ContactNames;
import com.belrito.xmpp.android.extended.Contact;

import org.belrito.common.application.ClientCommonApplication;

/**
 * <p>
 * CallerNameLookup class
 * </p>
 * <p>
 * Loads caller name correspond to the passed uri. Current search
 * order is:
 * <ol>
 * <li>XMPP contact list</li>
 * <li>Enterprise directory (search by XSI)</li>
 * <li>Local address book</li>
 * </ol>
 * </p>
 */
public class CallerNameLookup implements CallInfoLoader {
    private final static String LOG_TAG = Logger.getTag(CallerNameLookup.class);
    
    /**
     * Each call starts its own thread, so the listener is invoked from that background thread,
     * never from the caller's. Sources are tried in order and the listener fires at most once.
     * When nothing matches, it is never called.
     */
    @Override
    public final void lookup(final String uri, final CallInfoUpdateListener listener) {
        new Thread() {
            
            @Override
            public final void run() {
                String identity = ContactUtils.toIdentity(uri);
                
                Logger.log(LOG_TAG, "[lookup] 1. XMPP contact name search");
                // An XMPP match wins outright and supplies display, first and last name. The
                // enterprise directory and address book are then not queried.
                // The roster is keyed by the whole address (user@domain), not by the identity.
                com.belrito.android.groupchat.XmppContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().getContact(uri);
                
                if (xmppContact != null) {
                    // caller exists in XMPP contact list
                    listener.onCallInfoUpdated(
                            xmppContact.getDisplayName(), xmppContact.getFirstName(), xmppContact.getLastName());
                } else {
                    Logger.log(LOG_TAG, "[lookup] 2. Enterprise directories (XSI search)");
                    com.belrito.android.xsilibrary.model.Contact entContact
                            = ContactNames.findEntContactByNumber(identity);
                    
                    if (entContact != null) {
                        // An enterprise directory match carries no display name, so only first and
                        // last name are passed.
                        listener.onCallInfoUpdated(
                                null, entContact.getFirstName(), entContact.getLastName());
                    } else {
                        // The address book is consulted only when the device allows it. Otherwise
                        // the search ends as a miss.
                        if (DeviceCapabilities.canAccessLocalContacts()) {
                            Logger.log(LOG_TAG, "[lookup] 3. Local contact search");
                            String localContact = new LocalContactSearch(
                                    ClientCommonApplication.getInstance()).getContactName(identity);
                            
                            if (!TextUtils.isEmpty(localContact)) {
                                listener.onCallInfoUpdated(localContact, null, null);
                                // Returning here skips the "No match found" log that every other
                                // miss reaches.
                                return;
                            }
                        }
                        Logger.log(LOG_TAG, "[lookup] No match found");
                    }
                }
            }
        }.start();
    }
    
}
