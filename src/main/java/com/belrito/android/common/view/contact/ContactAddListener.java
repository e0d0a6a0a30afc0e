package com.belrito.android.common.view.contact;

/**
 * Told by ContactAddTask when the contact was added.
 */
public interface ContactAddListener {

	void onContactAdded();
}
