/*
 * Holds the fields of a ring splash push, filled from its key-value payload by parse. Each field
 * gets an empty or false default when its key is missing or empty.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.ContactUtils;

import org.belrito.android.common.R;

import java.util.HashMap;

/**
 * Contains data of a ring splash push notification.
 */
public final class RingSplashPushNotification extends PushNotification {

    private String user;
    private String sender;
    private String assertedIdentity;
    private boolean privacy;
    private String callingNumber;

    public RingSplashPushNotification() {
        super(TYPE_RING_SPLASH);
    }
    
    /**
     * Parses the data of the ring splash push notification.
     * 
     * @param data The data of the push.
     */
    public final void parse(final HashMap<String, String> data) {
        user = PushNotification.getValueOrDefault(data, "user", "");
        sender = PushNotification.getValueOrDefault(data, "sender", "");
        assertedIdentity = PushNotification.getValueOrDefault(data, "passertedIdentity", "");
        // Boolean.parseBoolean gives true only for "true" in any letter case. Every other value
        // gives false.
        privacy = Boolean.parseBoolean(PushNotification.getValueOrDefault(data, "privacy", "false"));
        callingNumber = PushNotification.getValueOrDefault(data, "callingNumber", "");
        // Because the default is empty, a missing calling number becomes the call_unknown string.
        // Otherwise the number is passed through ContactUtils.toIdentity.
        if (TextUtils.isEmpty(callingNumber)) {
            callingNumber = CallController.getInstance().getContext().getString(R.string.call_unknown);
        } else {
            callingNumber = ContactUtils.toIdentity(callingNumber);
        }
    }

}
