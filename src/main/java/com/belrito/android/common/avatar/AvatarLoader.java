package com.belrito.android.common.avatar;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads avatars off the UI thread into image views. The view shows the name's initials until the
 * avatar is loaded; a view whose tag names another avatar by then is left alone.
 */
public abstract class AvatarLoader {

	/**
	 * Loads the avatar of the id (a JID, an avatar id or a phone number).
	 *
	 * @return the avatar, or null when there is none
	 */
	protected abstract Bitmap loadBitmap(String id);

	public final void loadAvatar(final String id, final ImageView imageView, final String displayName) {
		AvatarHelper.showInitials(imageView, displayName);
		if (id == null) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return loadBitmap(id);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				Object tag = imageView.getTag();
				if (bitmap != null && (tag == null || id.equals(tag))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
