/*
 * Always status 401 with the message Unauthorized, so a catch of HttpXsiException also catches it.
 */
package com.belrito.android.xsilibrary.exception;

public class UnauthorizedXsiException extends HttpXsiException {
	public UnauthorizedXsiException() {
		super(401, "Unauthorized");
	}
}
