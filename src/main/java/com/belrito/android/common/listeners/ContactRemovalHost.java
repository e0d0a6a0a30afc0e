/*
 * onContactRemoving receives a typed Contact, but onContactRemoved takes Object, so an implementer
 * must check the type before casting.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.service.model.Contact;

public interface ContactRemovalHost {

    void onContactRemoving(Contact contact);

    void onContactRemoved(Object contact);
}
