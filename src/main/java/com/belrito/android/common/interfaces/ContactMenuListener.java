package com.belrito.android.common.interfaces;

public interface ContactMenuListener {

    void onMenuCommand(int command);
}
