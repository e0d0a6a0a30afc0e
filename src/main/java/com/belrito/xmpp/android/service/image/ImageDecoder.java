package com.belrito.xmpp.android.service.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes avatars and contact photos, sampled down by a power-of-two factor when only a small
 * picture is needed.
 */
public final class ImageDecoder {

	/**
	 * The largest size readFactor aims for, in pixels on the longer side.
	 */
	private static final int DEFAULT_SIZE = 256;

	private ImageDecoder() {
	}

	/**
	 * The whole picture; null for no or undecodable bytes.
	 */
	public static Bitmap decodeBytes(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * The sample factor (1, 2, 4, ...) that brings the picture in the stream down to about the
	 * given height and width. The stream is read up to the picture's header.
	 */
	public static int computeFactor(InputStream in, int height, int width) {
		if (in == null) {
			return 1;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		int factor = 1;
		while (options.outHeight / (factor * 2) >= height && options.outWidth / (factor * 2) >= width) {
			factor *= 2;
		}
		return factor;
	}

	/**
	 * The sample factor for a contact photo of at most DEFAULT_SIZE pixels.
	 */
	public static int readFactor(InputStream in) {
		return computeFactor(in, DEFAULT_SIZE, DEFAULT_SIZE);
	}

	public static Bitmap decodeSampled(int factor, InputStream in) {
		if (in == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = factor < 1 ? 1 : factor;
		return BitmapFactory.decodeStream(in, null, options);
	}
}
