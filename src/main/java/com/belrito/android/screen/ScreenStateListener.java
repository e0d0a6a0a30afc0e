package com.belrito.android.screen;

/**
 * Told when the screen turns on or off.
 */
public interface ScreenStateListener {

    void onScreenStateChanged(boolean screenOff);
}
