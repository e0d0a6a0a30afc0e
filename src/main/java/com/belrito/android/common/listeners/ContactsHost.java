package com.belrito.android.common.listeners;

/**
 * A screen that takes the back key before the activity does.
 */
public interface ContactsHost {

    /**
     * @return true when the back key was handled
     */
    boolean handleBackPressed();
}
