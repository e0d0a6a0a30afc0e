/*
 * A single app-wide receiver notes whether the last screen broadcast was screen off and passes
 * that value to every registered listener. The broadcasts only arrive after register has run, and
 * until the first one isScreenOff reports false.
 */
package com.belrito.android.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the screen on and off broadcasts for the whole app and tells its listeners.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {

    private static final ScreenStateReceiver instance = new ScreenStateReceiver();

    private final CopyOnWriteArrayList<ScreenStateListener> listeners = new CopyOnWriteArrayList<ScreenStateListener>();

    private volatile boolean screenOff;

    private ScreenStateReceiver() {
    }

    public static ScreenStateReceiver getInstance() {
        return instance;
    }

    public final void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registers on the application context rather than the caller's context, so the
        // registration is not tied to one activity.
        context.getApplicationContext().registerReceiver(this, filter);
    }

    public final void addListener(ScreenStateListener listener) {
        // addIfAbsent keeps one entry per listener, so adding a listener twice does not deliver
        // its events twice.
        listeners.addIfAbsent(listener);
    }

    public final void removeListener(ScreenStateListener listener) {
        listeners.remove(listener);
    }

    public final boolean isScreenOff() {
        return screenOff;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, and the filter admits only screen on, sets the flag to false.
        screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        for (ScreenStateListener listener : listeners) {
            listener.onScreenStateChanged(screenOff);
        }
    }
}
