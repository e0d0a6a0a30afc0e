package com.belrito.android.common.listeners;

public interface BuddyChooserListener {

    void onBuddySelected(String buddyJid);
}
