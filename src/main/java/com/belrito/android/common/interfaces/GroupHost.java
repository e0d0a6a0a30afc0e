package com.belrito.android.common.interfaces;

public interface GroupHost {

    void showAddGroup();
}
