/*
 * A bare XsiException subtype with no message and no extra fields.
 */
package com.belrito.android.xsilibrary.exception;

public class MissingNumberException extends XsiException {
}
