package com.belrito.xmpp.android.extended;

/**
 * An address book entry field could not be changed (the entry has no value of that kind to change).
 */
public class EditFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public EditFailedException(String message) {
		super(message);
	}
}
