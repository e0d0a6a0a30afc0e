package com.belrito.android.common.pages;

/**
 * An activity that hosts the communication screen's pages.
 */
public interface PagesHost {

    /** The last page (chat, call or sharing) was closed. */
    void onAllPagesClosed();
}
