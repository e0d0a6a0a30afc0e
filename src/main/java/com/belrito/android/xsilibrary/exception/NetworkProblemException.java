/*
 * Carries no message of its own; callers can catch it by its type.
 */
package com.belrito.android.xsilibrary.exception;

public class NetworkProblemException extends XsiException {
}
