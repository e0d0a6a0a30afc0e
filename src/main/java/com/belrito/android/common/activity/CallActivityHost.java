package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

/**
 * The activity that ActiveCallsUiController switches to the call views.
 */
public interface CallActivityHost {

    void showCall(Call call, boolean setAllFocus);

    void showXsiCall();

    void showHistoryTab();

    void showDialpad();

    void selectChatTab();

    /**
     * Refreshes the current-calls bar and the tabs for the chooser mode.
     */
    void onChooserModeChanged();
}
