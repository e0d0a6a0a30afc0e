/*
 * A numeric error code and message fixed at construction; XsiRequestException takes this message
 * as its own.
 */
package com.belrito.android.xsilibrary.core;

public class ErrorInfo {
	private int code;
	private String message;

	public ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
