package com.belrito.android.common.listeners;

import java.util.ArrayList;

public interface BuddyRequestHost {

    void openContactAdd(String number);

    void openContactGroups();

    void inviteBuddies(String sessionId, ArrayList<String> buddies);
}
