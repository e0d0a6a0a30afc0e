package com.belrito.android.common.screensharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.logging.Logger;

/**
 * Decides what the communication screen shows for a chat: the chat itself and, when the chat
 * carries screen-sharing info, the sharing page.
 */
public final class ChatController {

    private static final String TAG = Logger.getTag(ChatController.class);

    private final ChatControllerListener listener;

    public ChatController(ChatControllerListener listener) {
        this.listener = listener;
    }

    /**
     * @return true when the pages can be shown: a call with no chat (a number no buddy has) still
     *         gets its call page
     */
    public boolean prepareChat(ChatBean chatBean) {
        if (chatBean == null) {
            Logger.log(TAG, "[screen-sharing] prepareChat: no chat");
        }
        return true;
    }

    /** Shows the sharing page when the chat carries sharing info. */
    public void handleScreenSharingInfo(ChatBean chatBean) {
        if (chatBean != null && chatBean.getSharingInfo() != null) {
            // The sharing engine is a stand-in that reports no events, so no callbacks listener
            // is handed on.
            listener.showSharing(null, chatBean);
        }
    }

    /** The shown chat changed while its sharing page is open. */
    public void updateChat(ChatBean chatBean) {
        handleScreenSharingInfo(chatBean);
    }
}
