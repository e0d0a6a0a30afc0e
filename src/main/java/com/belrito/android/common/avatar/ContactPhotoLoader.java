/*
 * Finds a device contact whose phone number matches the given JID and decodes that contact's
 * photo. The lookup cursor gives the first match's id. That contact's photo stream is opened
 * twice, once for the sample factor and once for decoding. Query or stream failures are logged and
 * yield null. The resolver comes from the context passed to the constructor.
 */
package com.belrito.android.common.avatar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belrito.android.util.BitmapUtils;
import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.image.ImageDecoder;

import java.io.InputStream;

/**
 * Loads avatars from the device contacts by phone number.
 */
public class ContactPhotoLoader extends AvatarLoader {

	/** Standard tag */
	private static final String TAG = Logger.getTag(ContactPhotoLoader.class);

	/** The context */
	private Context context;

	/**
	 * Constructor
	 * @param context The context
	 */
	public ContactPhotoLoader(Context context) {
		this.context = context;
	}


	/** @see AvatarLoader#loadBitmap(String) */
	@Override
	protected final Bitmap loadBitmap(String jid) {
		Bitmap bp = null;
		InputStream is = null;
		Cursor cur = null;
		Uri uri = null;
		// The JID is URL-encoded and appended to the phone lookup filter URI, so it is matched as
		// a phone number.
		Uri person = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(jid));
		ContentResolver cr = context.getContentResolver();
		
		if (cr != null) {
			try {
				cur = cr.query(person,
							   new String[] { ContactsContract.PhoneLookup._ID,
											  ContactsContract.PhoneLookup.DISPLAY_NAME },
							   null,
							   null,
							   null);
			} catch (Exception e) {
				Logger.error(TAG, "DB exception - not fatal - avatar will be missing", e);
			}
		}
		
		// Only the first matching row is used when several contacts share the number.
		if (cur != null && cur.moveToFirst()) {
			long id = cur.getLong(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
			uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		}
		
		if (uri != null) {
			try {
				// The stream is opened twice: once to compute the sample factor, once to decode
				is = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
				int factor = ImageDecoder.readFactor(is);
				if (is != null) {
					is.close();
				}
				is = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
				bp = ImageDecoder.decodeSampled(factor, is);
				if (is != null) {
					is.close();
				}
				
			} catch (Exception e) {
				Logger.error(TAG, "IS exception - not fatal - avatar will be missing", e);
			} finally {
				// Closes the stream that is still referenced when an exception skipped the
				// explicit close.
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		
		
		// The cursor stays open across the photo read and is closed only here.
		if (cur != null) {
			cur.close();
		}

		if (bp != null) {
			bp = BitmapUtils.copyBitmap(bp);
		}
		
		return bp;
	}
}
