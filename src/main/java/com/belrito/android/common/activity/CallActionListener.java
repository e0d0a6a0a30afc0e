package com.belrito.android.common.activity;

/**
 * Told which call function (a function code of the call grid, overflow or call control) was
 * picked.
 */
public interface CallActionListener {

    void onFunctionSelected(int function);
}
