package com.belrito.android.groupchat;

import java.util.ArrayList;

import com.belrito.xmpp.android.service.PresenceRule;

/**
 * Told the user's custom presence rules when they are read from the server, and when saving
 * them failed.
 */
public interface PresenceRulesListener {

    void onRulesLoaded(ArrayList<PresenceRule> rules);

    void onSaveFailed();
}
