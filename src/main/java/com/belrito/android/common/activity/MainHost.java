package com.belrito.android.common.activity;

import com.belrito.android.common.callbacks.NumberChooser;

/**
 * The main screen: host of the call views and of the dialer's chosen numbers.
 */
public interface MainHost extends CallActivityHost, NumberChooser {
}
