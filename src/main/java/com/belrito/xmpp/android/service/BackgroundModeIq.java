package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.packet.IQ;

/**
 * Tells the server whether the client is in the background (screen off), so that it can hold back
 * traffic that is not urgent: &lt;background xmlns="urn:xmpp:belrito:background" enable="true"/&gt;.
 */
public class BackgroundModeIq extends IQ {

	private boolean enabled;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getChildElementXML() {
		return "<background xmlns=\"urn:xmpp:belrito:background\" enable=\"" + enabled + "\"/>";
	}
}
