/*
 * Declares a single method that takes an int type to open the add-contact flow; the meaning of
 * each type value is left to callers and implementers.
 */
package com.belrito.android.common.interfaces;

public interface ContactAddHost {

    void showAddContact(int type);
}
