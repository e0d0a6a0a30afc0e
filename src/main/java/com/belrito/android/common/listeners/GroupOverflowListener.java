/*
 * The three actions a user can take on a ContactGroup: start a group chat with it, edit it or
 * delete it.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.extended.ContactGroup;

public interface GroupOverflowListener {

    void startGroupChat(ContactGroup group);

    void editGroup(ContactGroup group);

    void deleteGroup(ContactGroup group);
}
