package com.belrito.xmpp.android.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A vCard with the client's own fields: SIP address, My Room id and call id (Base64), web
 * collaboration URL and the product id of the client that published it.
 */
public class VCard extends org.jivesoftware.smackx.packet.VCard {

	private static final String SIP_URI = "SIPURI";
	private static final String ROOM_ID = "ROOMID";
	private static final String CALL_ID = "CALLID";
	private static final String WEBCOLLAB = "WEBCOLLABURL";
	private static final String PRODUCT_ID = "PRODID";

	/**
	 * A missing value is written as an empty field.
	 */
	private void put(String field, String value) {
		setField(field, value == null ? "" : value);
	}

	public String getSipUri() {
		return getField(SIP_URI);
	}

	public void setSipUri(String sipUri) {
		put(SIP_URI, sipUri);
	}

	public String getRoomId() {
		return getField(ROOM_ID);
	}

	public void setRoomId(String roomId) {
		put(ROOM_ID, roomId);
	}

	public String getCallId() {
		return getField(CALL_ID);
	}

	public void setCallId(String callId) {
		put(CALL_ID, callId);
	}

	public String getWebCollabUrl() {
		return getField(WEBCOLLAB);
	}

	public void setMyRoom(String roomId, String callId, String webCollabUrl) {
		setRoomId(roomId);
		setCallId(callId);
		put(WEBCOLLAB, webCollabUrl);
	}

	public void setProductId(String productId) {
		put(PRODUCT_ID, productId);
	}

	/**
	 * Sets the photo from a picture file; a missing or empty path clears it.
	 */
	public void setAvatar(String path, String mimeType) {
		if (path == null || path.length() == 0) {
			setEncodedImage(null);
			return;
		}
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < bytes.length) {
					int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			} finally {
				in.close();
			}
			setAvatar(bytes, mimeType);
		} catch (IOException e) {
			setEncodedImage(null);
		}
	}
}
