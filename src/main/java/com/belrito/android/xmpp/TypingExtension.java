/*
 * A Smack packet extension that puts the XEP-0085 composing chat state into a message. Its
 * namespace constant is also used by StopTypingExtension, so both states are written under one
 * namespace.
 */
package com.belrito.android.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The chat state the user is typing (XEP-0085 composing).
 */
public class TypingExtension implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

    @Override
    public String getElementName() {
        return "composing";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<composing xmlns=\"" + NAMESPACE + "\"/>";
    }
}
