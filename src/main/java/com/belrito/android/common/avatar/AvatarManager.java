package com.belrito.android.common.avatar;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.util.BitmapUtils;
import com.belrito.android.logging.Toaster;
import com.belrito.android.groupchat.ConnectionStateListener;
import com.belrito.xmpp.android.service.image.ImageDecoder;

import java.util.ArrayList;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import com.welmelin.android.common.helpers.ContactNames;

/**
 * Used to set the profile image and store it
 */
public class AvatarManager {

	/** listeners of avatar update event */
	private ArrayList<ConnectionStateListener> listeners = new ArrayList<ConnectionStateListener>();

	/** current avatar bitmap */
	private Bitmap avatarBitmap;


	/**
	 * Adds avatar update listener
	 * @param listener
	 */
	public final void addListener(ConnectionStateListener listener) {
		// Duplicates are allowed: a listener added twice is notified twice, and remove drops one
		// occurrence.
		listeners.add(listener);
	}

	/**
	 * Removes avatar update listener
	 * @param listener
	 */
	public final void removeListener(ConnectionStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Clears the current avatar and notifies listeners, or shows a message
	 * if XMPP is not available
	 */
	public final void refresh() {
		// When XMPP is unavailable, neither the in-memory nor the stored avatar changes; only a
		// message is shown.
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (app.isXmppAvailable()) {
			avatarBitmap = null;
			// The stored value is set to an empty string rather than removed.
			storeAvatarBase64("");
			// Listeners must not add or remove listeners during onAvatarUpdated, or the ArrayList
			// iteration throws ConcurrentModificationException.
			for (ConnectionStateListener listener : listeners) {
				listener.onAvatarUpdated();
			}
		} else {
			Toaster.show(app, app.getString(R.string.xmpp_not_available));
		}
	}

	/**
	 * Reloads the avatar after a vCard change when the vCard is the own one
	 * @param jid
	 * 			owner of the changed vCard
	 */
	public final void refresh(String jid) {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (jid != null && jid.equalsIgnoreCase(app.getUcConfiguration().getUsername())) {
			setAvatarBytes(app.getXmppManager().getAvatar(jid));
		}
	}

	/**
	 * Sets new avatar and notify listeners
	 * @param bytes
	 * 			bitmap bytes
	 */
	public final void setAvatarBytes(byte[] bytes) {
		// Unlike setAvatarBitmap, this only updates memory; the data store is left untouched.
		avatarBitmap = ImageDecoder.decodeBytes(bytes);
		for (ConnectionStateListener listener : listeners) {
			listener.onAvatarUpdated();
		}
	}
	
	/**
	 * Sets new avatar, stores it and notify listeners
	 * @param bitmap
	 */
	public final void setAvatarBitmap(Bitmap bitmap) {
		avatarBitmap = bitmap;
		// The bitmap must be non-null, because it is compressed before storing.
		storeAvatarBase64(AvatarHelper.encodeToBase64(bitmap));
		for (ConnectionStateListener listener : listeners) {
			listener.onAvatarUpdated();
		}
	}

	/**
	 * Stores b64 avatar representation
	 * @param avatarStrBase64
	 */
	private static void storeAvatarBase64(String avatarStrBase64) {
		ClientCommonApplication.getInstance().getXmppManager()
					.setOwnAvatarBase64(avatarStrBase64);
	}

	/**
	 * Displays current avatar in passed image view as vcard avatar for
	 * profile screen
	 */
	public final void displayProfileAvatar(ImageView avatar) {
		// With no avatar set, the local user's initials are shown with the profile (wider) stroke.
		if (avatarBitmap == null) {
			AvatarHelper
						.showProfileInitials(avatar, ContactNames.getLocalUserDisplayName());
		} else {
			avatar.setImageBitmap(BitmapUtils.copyBitmap(avatarBitmap));
		}
	}

	/**
	 * Displays current avatar in specified image view as vcard avatar
	 */
	public final void displayAvatar(ImageView avatar) {
		if (avatarBitmap == null) {
			AvatarHelper.showInitials(avatar, ContactNames.getLocalUserDisplayName());
		} else {
			avatar.setImageBitmap(BitmapUtils.copyBitmap(avatarBitmap));
		}
	}
}
