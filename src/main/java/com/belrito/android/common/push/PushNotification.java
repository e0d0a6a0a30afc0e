package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * A base class that represents a push notification.
 */
public abstract class PushNotification {

    /** newCall. */
    public static String TYPE_NEW_CALL = "NewCall";
    
    /** MWI. */
    public static String TYPE_MWI = "MWI";
    
    /** RingSplash. */
    public static String TYPE_RING_SPLASH = "RngSplsh";
    
    /** call update. */
    public static String TYPE_CALL_UPDATE = "CallUpd";

    // de-registration notification
    public static String TYPE_DEREGISTER = "Dereg";

    /**
     * PushNotificationHandler queues none of the types from here down. Such pushes are returned as
     * not consumed.
     */
    public static String TYPE_NEW_TEXT = "NewText";
    public static String TYPE_MSG_READ = "MsgRead";
    
    /** contact notifications */
    public static String TYPE_VCARD = "vCard";
    public static String TYPE_CONTACT_STORE = "ContactStore";
    
    /** SelfPresence */
    public static String TYPE_SELF_PRESENCE = "SelfPresence";
    
    /** mucinvite */
    public static String TYPE_MUC_INVITE = "MucInvite";
    /** gcjoin */
    public static String TYPE_GC_JOIN = "GcJoin";
    
    /** UCC push type */
    public static String TYPE_UCC = "UCC";

    /** The push's type. */
    private String type;

    /**
     * Creates a push.
     * 
     * @param type The push's type.
     */
    public PushNotification(String type) {
        // The handler casts by this type string, so each subclass must pass the constant matching
        // its own class.
        this.type = type;
    }

    public final String getType() {
        return type;
    }
    
    /**
     * Returns the value associated with the specified key or a default value.
     * 
     * @param data The data which is parsed.
     * @param key The key to retrieve the value.
     * @param defaultValue The default value to return if there is no key found.
     * @return The corresponding value.
     */
    public static String getValueOrDefault(HashMap<String, String> data, String key, String defaultValue) {
        // An empty value counts as missing. E.g. "privacy" -> "" yields the given default. data
        // must not be null.
        String value = data.get(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
