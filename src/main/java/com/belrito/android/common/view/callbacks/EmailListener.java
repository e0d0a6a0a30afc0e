package com.belrito.android.common.view.callbacks;

/**
 * Told when the user picks a contact's e-mail address to write to.
 */
public interface EmailListener {

    void sendEmail(String email);
}
