package com.belrito.xmpp.android.service.core;

/**
 * Checks avatar bytes from a vCard: a picture is kept as it is, and no or empty data gives null.
 */
public final class AvatarDecoder {

	private AvatarDecoder() {
	}

	public static byte[] decode(byte[] avatar) {
		return avatar == null || avatar.length == 0 ? null : avatar;
	}
}
