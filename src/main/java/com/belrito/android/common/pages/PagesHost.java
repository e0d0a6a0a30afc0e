package com.belrito.android.common.pages;

public interface PagesHost {

    void onAllPagesClosed();
}
