package com.belrito.android.common.pages;

import android.support.v4.app.Fragment;

/**
 * Told about the pages of the communication screen. Pages are the fixed slots 0 chat, 1 call and
 * 2 sharing.
 */
public interface PagesListener {

    /** The user asked for the page of the slot, from the page indicator. */
    void onPageRequested(int page);

    void onPageAdded(Fragment fragment);

    void onPageRemoved(Fragment fragment);
}
