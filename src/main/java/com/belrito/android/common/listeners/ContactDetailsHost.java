package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.DataEntry;
import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.xmpp.android.service.model.Contact;

public interface ContactDetailsHost {

    void showContactDetails(Contact contact);

    void showContactDetails(ListDataEntry dataEntry);

    void showNumberDetails(String number);

    void showCallLogDetails(CallLogChangedListener listener, DataEntry dataEntry);
}
