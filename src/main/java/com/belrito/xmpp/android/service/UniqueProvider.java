package com.belrito.xmpp.android.service;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the MUC service's unique room name answer into a {@link RoomParticipantsIq}.
 */
public class UniqueProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		RoomParticipantsIq iq = new RoomParticipantsIq();
		String name = parser.nextText();
		iq.setRoomName(name == null ? null : name.trim());
		return iq;
	}
}
