/*
 * Declares detail views for an XMPP model Contact, for a directory Contact from the XSI library,
 * for a bare number and for a CallRecord. The CallRecord view also receives a
 * CallLogChangedListener.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.xmpp.android.service.model.Contact;

public interface ContactDetailsHost {

    void showContactDetails(Contact contact);

    /**
     * Uses the fully qualified name because the import already claims Contact for the XMPP model
     * type. The two overloads are chosen by the argument's static type.
     */
    void showContactDetails(com.belrito.android.xsilibrary.model.Contact dataEntry);

    void showNumberDetails(String number);

    void showCallLogDetails(CallLogChangedListener listener, CallRecord dataEntry);
}
