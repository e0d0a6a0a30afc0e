/*
 * Callback told that a contact object was removed; the contact is passed untyped as an Object.
 */
package com.belrito.android.common.listeners;

public interface DuplicateContactsListener {

    void onContactRemoved(Object contact);
}
