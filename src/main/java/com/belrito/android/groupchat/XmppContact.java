/*
 * Holds one roster buddy's address, names, subscription, presence, location, numbers and vCard,
 * and derives from them what the app shows and allows. The address is the identity: getId, equals
 * and hashCode use it, the latter two ignoring case, and getJid, getXmppId and getAddress all
 * return it. Names and numbers fall back from roster data to the vCard, or the other way round.
 * Presence checks read the subscription string and the presence code together.
 */
package com.belrito.android.groupchat;

import com.belrito.xmpp.android.service.ContactCard;

/**
 * A buddy of the roster: address, names, subscription ("none", "to", "from", "both",
 * "requested"), presence state (the client's presence priority code, -1000 offline) and status
 * text, location, numbers and the card of its vCard. A temporary buddy is one shown for a chat
 * but not in the roster. Buddies sort by display name, ignoring case.
 */
public class XmppContact extends com.belrito.xmpp.android.service.model.Contact implements Comparable<XmppContact> {

    private String uri;
    private String displayName;
    private String nickname;
    private String subscription = "none";
    /**
     * -1000 means offline and is the starting value; isOffline also treats -500 as offline.
     */
    private int presenceState = -1000;
    private String presenceStatus = "";
    private GeoLocation geoLocation;
    private String phoneNumber;
    private String extension;
    private String roomId;
    private boolean temporary;
    private ContactCard vCard;

    @Override
    public int getId() {
        // Returns 0 for a buddy without an address; unlike hashCode, this keeps the address's
        // case.
        return uri == null ? 0 : uri.hashCode();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getJid() {
        return uri;
    }

    public String getXmppId() {
        return uri;
    }

    @Override
    public String getAddress() {
        return uri;
    }

    /**
     * The roster name, else the vCard's name, else the address.
     */
    @Override
    public String getDisplayName() {
        // A roster name equal to the address adds nothing, so it is skipped like an empty one: a
        // name "a@x" on address "a@x" falls through to the vCard name, then to the address itself.
        if (displayName != null && displayName.length() > 0 && !displayName.equals(uri)) {
            return displayName;
        }
        String cardName = vCard != null ? vCard.getDisplayName() : null;
        return cardName != null && cardName.length() > 0 ? cardName : uri;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return getDisplayName();
    }

    public String getFirstName() {
        return vCard != null ? vCard.getFirstName() : null;
    }

    public String getLastName() {
        return vCard != null ? vCard.getLastName() : null;
    }

    public String getNickname() {
        // Returns the nickname when set, else the raw roster name, which may be null or equal to
        // the address.
        return nickname != null ? nickname : displayName;
    }

    public String getEmail() {
        return vCard != null ? vCard.getEmail() : null;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    /**
     * Subscribed to the buddy's presence ("to" or "both").
     */
    public boolean isSubscribed() {
        return "to".equals(subscription) || "both".equals(subscription);
    }

    /**
     * A subscription this side asked for and the buddy has not answered.
     */
    public boolean isPending() {
        return "requested".equals(subscription);
    }

    public boolean isUnsubscribed() {
        // "requested" counts neither as subscribed nor as unsubscribed.
        return "none".equals(subscription) || "from".equals(subscription);
    }

    public boolean needsSubscription() {
        // True for "none", "from" and any value outside the known ones; false for "to", "both" and
        // "requested".
        return !isSubscribed() && !isPending();
    }

    public int getPresenceState() {
        return presenceState;
    }

    public int getPresence() {
        return presenceState;
    }

    public void setPresenceState(int presenceState) {
        this.presenceState = presenceState;
    }

    public String getPresenceStatus() {
        return presenceStatus;
    }

    public String getStatusMessage() {
        return presenceStatus;
    }

    public String getStatus() {
        return presenceStatus;
    }

    public void setPresenceStatus(String presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public boolean hasStatus() {
        // Only the offline default counts as no status, so a state of -500 has a status yet is
        // offline.
        return presenceState != -1000;
    }

    public boolean hasStatusMessage() {
        return presenceStatus != null && presenceStatus.length() > 0;
    }

    public boolean isOffline() {
        return presenceState == -1000 || presenceState == -500;
    }

    public boolean isOnline() {
        return !isOffline();
    }

    public boolean isAvailable() {
        return isSubscribed() && !isOffline();
    }

    /**
     * Chat needs the buddy's presence: there is none to chat with while unsubscribed.
     */
    public boolean isChatDisabled() {
        // A temporary buddy can chat without a subscription.
        return !isSubscribed() && !temporary;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The SIP address of the vCard, or the phone number.
     */
    public String getSipPhone() {
        String sip = getSipUri();
        // An empty SIP address also falls back to the phone number.
        return sip != null && sip.length() > 0 ? sip : phoneNumber;
    }

    public String getSipUri() {
        return vCard != null ? vCard.getSipUri() : null;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public String getRoomJid() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * The buddy's My Room conference id from its vCard.
     */
    public String getConferenceInfo() {
        return vCard != null ? vCard.getCallId() : null;
    }

    public String getConferenceNumber() {
        return vCard != null ? vCard.getWorkPhone() : null;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public ContactCard getVCard() {
        return vCard;
    }

    public void setVCard(ContactCard vCard) {
        this.vCard = vCard;
    }

    @Override
    public int compareTo(XmppContact other) {
        // getDisplayName returns null only when the address is null too; such buddies sort as
        // empty names, before any named one.
        String a = getDisplayName() == null ? "" : getDisplayName();
        String b = other.getDisplayName() == null ? "" : other.getDisplayName();
        return a.compareToIgnoreCase(b);
    }

    @Override
    public boolean equals(Object o) {
        // A buddy without an address equals no buddy, not even itself.
        return o instanceof XmppContact && uri != null && uri.equalsIgnoreCase(((XmppContact) o).uri);
    }

    @Override
    public int hashCode() {
        // Lowercasing matches the case-insensitive compare in equals, so "A@x" and "a@x" hash
        // alike.
        return uri == null ? 0 : uri.toLowerCase().hashCode();
    }
}
