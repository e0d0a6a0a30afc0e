package com.belrito.android.common.screensharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.uss.IUssCallbacksListener;

/**
 * The communication screen, as the chat controller sees it.
 */
public interface ChatControllerListener {

    /** Opening or sharing the chat failed with the code. */
    void onChatError(int errorCode, ChatBean chatBean);

    /** The pages changed: the current page takes focus. */
    void onReady();

    /** The chat carries a shared screen: show the sharing page. */
    void showSharing(IUssCallbacksListener screenSharingListener, ChatBean chatBean);

    /** The shared screen's width over height. */
    void setAspectRatio(double ratio);
}
