package com.belrito.android.common.listener;

/**
 * Told which buddy was picked in the single-chat chooser.
 */
public interface SingleChatChooserListener {

    void onBuddySelected(String buddyJid);
}
