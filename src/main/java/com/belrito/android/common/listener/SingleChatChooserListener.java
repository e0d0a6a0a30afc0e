package com.belrito.android.common.listener;

import java.util.ArrayList;

import com.belrito.android.groupchat.Participant;

public interface SingleChatChooserListener {

    void onContactChosen(ArrayList<Participant> participants);
}
