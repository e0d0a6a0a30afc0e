/*
 * Declares one reload notice plus edit and delete requests for a ContactGroup.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.extended.ContactGroup;

public interface ContactGroupStoreChangeListener {

    void onContactsReloaded();

    void editGroup(ContactGroup group);

    void deleteGroup(ContactGroup group);
}
