package com.belrito.android.common.pages;

import android.support.v4.app.Fragment;

/**
 * Pages of the communication pager: chat (0), call (1) and sharing (2).
 */
public interface PagesListener {

    void onPageRequested(int page);

    void onPageAdded(Fragment fragment);

    void onPageRemoved(Fragment fragment);
}
