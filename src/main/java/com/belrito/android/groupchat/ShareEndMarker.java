package com.belrito.android.groupchat;

/**
 * How a message shows that its sender stopped typing: the chat state paused.
 */
public class ShareEndMarker {

    public String getMarker() {
        return "<paused xmlns=\"http://jabber.org/protocol/chatstates\"";
    }
}
