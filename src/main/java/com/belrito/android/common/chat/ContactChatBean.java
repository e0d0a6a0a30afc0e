/*
 * Wraps one buddy as a one-to-one chat whose peer id is the buddy's address with any resource part
 * cut off. The title prefers the buddy's display name and falls back to that id.
 */
package com.belrito.android.common.chat;

import com.belrito.android.groupchat.XmppContact;

/**
 * A 1:1 chat with a buddy.
 */
public class ContactChatBean extends ChatBean {

    private XmppContact contact;

    public ContactChatBean(XmppContact contact) {
        this.TAG = TYPE_CONTACT;
        // The contact must be non-null, because setContact reads its URI straight away.
        setContact(contact);
    }

    public XmppContact getContact() {
        return contact;
    }

    public XmppContact getXmppContact() {
        return contact;
    }

    /**
     * The chat keeps the buddy's bare address as its own.
     */
    public void setContact(XmppContact contact) {
        this.contact = contact;
        String uri = contact.getUri();
        int slash = uri == null ? -1 : uri.indexOf('/');
        instance = slash > 0 ? uri.substring(0, slash) : uri;
    }

    public String getPeer() {
        return instance;
    }

    @Override
    public String getTitle() {
        String name = contact.getDisplayName();
        return name == null || name.length() == 0 ? instance : name;
    }
}
