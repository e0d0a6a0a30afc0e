/*
 * Thrown without a message; only its type tells callers which case failed.
 */
package com.belrito.android.xsilibrary.exception;

public class MissingCredentialsException extends XsiException {
}
