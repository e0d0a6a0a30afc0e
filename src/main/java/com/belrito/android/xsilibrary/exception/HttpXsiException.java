package com.belrito.android.xsilibrary.exception;

/**
 * An HTTP request that failed: the status (or -1 for a transport error) and the reply text.
 */
public class HttpXsiException extends XsiException {
	private final int status;

	public HttpXsiException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
