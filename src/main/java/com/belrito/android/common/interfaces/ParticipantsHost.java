/*
 * Declares one host method that receives the ChatBean whose participants are to be invited.
 */
package com.belrito.android.common.interfaces;

import com.belrito.android.common.chat.ChatBean;

public interface ParticipantsHost {

    void onInviteParticipants(ChatBean chatBean);
}
