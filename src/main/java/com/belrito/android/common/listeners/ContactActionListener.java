/*
 * Declares a single action that takes an email address string.
 */
package com.belrito.android.common.listeners;

public interface ContactActionListener {

    void sendEmail(String email);
}
