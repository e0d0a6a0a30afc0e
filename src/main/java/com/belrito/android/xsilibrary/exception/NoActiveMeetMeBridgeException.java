/*
 * Another XsiException subtype without a message, distinguished only by its class.
 */
package com.belrito.android.xsilibrary.exception;

public class NoActiveMeetMeBridgeException extends XsiException {
}
