package com.belrito.android.common.view.listeners;

/**
 * Told when the call log type switcher bar changes its filter (16 all, 32 placed, 64 received,
 * 128 missed) or asks to clear the log.
 */
public interface CallLogFilterListener {

    void onFilterChanged(int id);

    void onClearAllRequested();
}
