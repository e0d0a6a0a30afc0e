/*
 * Checked base type for these XSI errors, created with or without a message.
 */
package com.belrito.android.xsilibrary.exception;

public class XsiException extends Exception {
	public XsiException() {
		super();
	}

	public XsiException(String message) {
		super(message);
	}
}
