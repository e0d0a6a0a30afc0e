package com.belrito.android.common.listeners;

/**
 * Login and logout results of ConnectionManager. Each listener takes the events it needs.
 */
public interface LoginListener {

    default void onLoginCompleted() {
    }

    default void onLoginFailed(String errorMessage) {
    }

    default void onLogoutCompleted() {
    }

    default void onDeviceNotSupported() {
    }

    default void onLimitedOnTheGoRequired() {
    }

    default void onPostLoginPrompt() {
    }
}
