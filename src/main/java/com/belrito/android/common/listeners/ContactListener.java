/*
 * Declares change and delete callbacks for the XMPP model Contact and a change callback for the
 * XSI directory Contact. The second type is written fully qualified because the import already
 * claims the short name.
 */
package com.belrito.android.common.listeners;

import com.belrito.xmpp.android.service.model.Contact;

public interface ContactListener {

    void onContactChanged(Contact contact);

    void onDirectoryContactChanged(com.belrito.android.xsilibrary.model.Contact dataEntry);

    void onContactDeleted(Contact contact);
}
