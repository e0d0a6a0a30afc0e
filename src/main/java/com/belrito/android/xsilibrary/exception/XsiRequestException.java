/*
 * Wraps the ErrorInfo that a server reply carried and reuses its message as the exception message.
 */
package com.belrito.android.xsilibrary.exception;

import com.belrito.android.xsilibrary.core.ErrorInfo;

/**
 * The server answered with an ErrorInfo document.
 */
public class XsiRequestException extends XsiException {
	private final ErrorInfo errorInfo;

	public XsiRequestException(ErrorInfo errorInfo) {
		// errorInfo must be non-null, since its message is read here before the field is set.
		super(errorInfo.getMessage());
		this.errorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}
}
