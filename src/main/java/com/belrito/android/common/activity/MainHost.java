package com.belrito.android.common.activity;

import com.belrito.android.common.callbacks.NumberChooser;
import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.CallRecord;

/**
 * The main screen: host of the call views and of the dialer's chosen numbers, told of call and
 * call-log changes for its call bar and history tab.
 */
public interface MainHost extends CallActivityHost, NumberChooser {

    void onCallUpdated(Call call);

    void onCallsCleared();

    void onCallLogEntryAdded(CallRecord callLogEntry);

    void onCallLogsReloaded();
}
