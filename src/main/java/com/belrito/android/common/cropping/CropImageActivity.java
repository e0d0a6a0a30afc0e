/*
 * Decodes the intent's picture on a background task, subsampled near the avatar size, cuts out the
 * centred square and scales it, then finishes with the bitmap or the failure code.
 */
package com.belrito.android.common.cropping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belrito.android.logging.Logger;

import java.io.InputStream;

/**
 * Crops the picture of the intent's data URI to the centred square an avatar shows, scaled to
 * AVATAR_SIZE, and returns it as the "cropped_bitmap" extra. Result code -7 tells that the picture
 * could not be read.
 */
public class CropImageActivity extends Activity {

	private static final String TAG = Logger.getTag(CropImageActivity.class);

	/** Result code when cropping failed. */
	public static final int RESULT_CROP_FAILED = -7;

	private static final int AVATAR_SIZE = 256;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri uri = getIntent().getData();
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// A missing data URI fails the same way as an unreadable picture.
				return uri == null ? null : crop(uri);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					setResult(RESULT_CROP_FAILED);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("cropped_bitmap", bitmap));
				}
				finish();
			}
		}.execute();
	}

	private Bitmap crop(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the picture's size, without decoding pixels.
			bounds.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Doubles the sample size while the shorter side stays at least 256 after one more
			// halving; for 3000×2000, 2000/2=1000 and 2000/4=500 pass, 2000/8=250 stops, so the
			// size is 4, giving 750×500.
			while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= AVATAR_SIZE) {
				options.inSampleSize *= 2;
			}
			in = getContentResolver().openInputStream(uri);
			Bitmap source = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (source == null) {
				return null;
			}
			int side = Math.min(source.getWidth(), source.getHeight());
			// For 750×500 the side is 500 and the square starts at x=125, y=0.
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
				(source.getHeight() - side) / 2, side, side);
			return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
		} catch (Exception e) {
			Logger.error(TAG, "Cannot crop " + uri, e);
			return null;
		}
	}
}
