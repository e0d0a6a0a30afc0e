package com.belrito.android.common.view.state;

/**
 * A screen that shows the connectivity state (the main screen's connectivity bar). No code reports
 * to it through this type.
 */
public interface ConnectivityStateListener {
}
