package com.belrito.android.groupchat;

/**
 * How a message shows that its sender started typing: the chat state composing.
 */
public class ShareStartMarker {

    public String getMarker() {
        return "<composing xmlns=\"http://jabber.org/protocol/chatstates\"";
    }
}
