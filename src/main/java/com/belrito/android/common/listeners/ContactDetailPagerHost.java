/*
 * Declares four no-argument calls on the host of the contact detail pager and its communication
 * panel.
 */
package com.belrito.android.common.listeners;

public interface ContactDetailPagerHost {

    void requestPagerRefresh();

    void refreshPager();

    void closeCommunicationPanel();

    void restoreCommunicationFocus();
}
