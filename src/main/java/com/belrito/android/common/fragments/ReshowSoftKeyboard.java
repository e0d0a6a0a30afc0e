package com.belrito.android.common.fragments;

/**
 * A fragment whose text input takes the soft keyboard again when its screen is shown anew.
 */
public interface ReshowSoftKeyboard {

    void showSoftKeyboard();
}
