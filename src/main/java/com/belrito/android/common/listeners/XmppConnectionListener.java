package com.belrito.android.common.listeners;

/**
 * Connection events of ConnectionManager. Each listener takes the events it needs.
 */
public interface XmppConnectionListener {

    default void onXmppConnected() {
    }

    default void onXmppDisconnected() {
    }

    default void onXmppReconnecting() {
    }

    default void onXmppReconnectionCancelled() {
    }

    default void onXmppConnectionFailed() {
    }

    default void onConfigurationUpdated() {
    }

    default void onCallFunctionalityChanged() {
    }
}
