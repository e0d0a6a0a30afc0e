/*
 * Declares two host navigation calls: opening contact add with a number and opening the contact
 * groups.
 */
package com.belrito.android.common.listeners;

public interface BuddyRequestHost {

    void openContactAdd(String number);

    void openContactGroups();
}
