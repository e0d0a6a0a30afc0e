package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.xmpp.android.service.model.Contact;

public interface ContactListener {

    void onContactChanged(Contact contact);

    void onDirectoryContactChanged(DirectoryEntry dataEntry);

    void onContactDeleted(Contact contact);
}
