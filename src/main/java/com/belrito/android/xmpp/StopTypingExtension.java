/*
 * A Smack packet extension that puts the XEP-0085 paused chat state into a message. It is written
 * as an empty paused element in the namespace shared with TypingExtension.
 */
package com.belrito.android.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The chat state the user stopped typing (XEP-0085 paused).
 */
public class StopTypingExtension implements PacketExtension {

    @Override
    public String getElementName() {
        return "paused";
    }

    @Override
    public String getNamespace() {
        return TypingExtension.NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<paused xmlns=\"" + TypingExtension.NAMESPACE + "\"/>";
    }
}
