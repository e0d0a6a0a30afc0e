package com.belrito.uss;

/**
 * Receives the log lines of the screen-sharing client.
 */
public interface IUssLoggingCallbackListener {
}
