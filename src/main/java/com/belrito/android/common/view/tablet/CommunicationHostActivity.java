package com.belrito.android.common.view.tablet;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;

/**
 * The dual-pane activity that shows the communication screen: its action bar follows the page
 * shown (chat or call).
 */
public interface CommunicationHostActivity {

    void showChatActionBar();

    void showCallActionBar();

    void resetActionBar();

    void updateChatInfo(ChatBean chatBean);

    void updateCallInfo(Call call);
}
