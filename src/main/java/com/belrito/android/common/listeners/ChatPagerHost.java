/*
 * Declares two pager callbacks: one carries a ChatBean for screen sharing info, the other has no
 * arguments.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.common.chat.ChatBean;

public interface ChatPagerHost {

    void onScreenSharingInfoReceived(ChatBean chatBean);

    void onChooserModeChanged();
}
