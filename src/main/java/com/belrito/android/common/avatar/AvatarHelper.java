/*
 * Produces avatar images for display: an initials drawable built from a display name, or a shared
 * circular default bitmap when the name is null or empty. The three public show methods differ
 * only in the flags they pass to drawInitials, which pick stroke width and stroke color.
 * createInitialsBitmap makes the same kind of image as a Bitmap, and encodeToBase64 turns any
 * bitmap into Base64 JPEG text. The only state is the static default bitmap, which is built on the
 * first getDefaultAvatar call and then handed to every caller as the same instance, so callers
 * must not alter it.
 */
package com.belrito.android.common.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import nz.co.spark.cloudphone.android.R;

import com.belrito.android.graphics.InitialsDrawable;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Avatar access/management helper
 */
public final class AvatarHelper {

	/** default avatar bitmap */
	private static Bitmap defaultAvatar;


	/**
	 * Draws initials for specified display name in passed image view.
	 * If name is empty shows default avatar bitmap
	 * @param avatar
	 * @param displayName
	 * @param forProfile
	 */
	private static void drawInitials(ImageView avatar, String displayName,
			boolean forProfile, boolean forChat) {
		// TextUtils.isEmpty treats null and "" alike, so both get the shared default bitmap
		// instead of initials.
		if (TextUtils.isEmpty(displayName)) {
			avatar.setImageBitmap(getDefaultAvatar());
		} else {
			ClientCommonApplication ctx = ClientCommonApplication.getInstance();
			// forProfile only sets the stroke width (2 rather than 1) and forChat only swaps the
			// stroke color, so the two flags work independently.
			int strokeWidth = forProfile ? 2 : 1;
			int strokeColor = forChat ?
				ContextCompat.getColor(ctx, R.color.ChatPrimaryText):
				ContextCompat.getColor(ctx, R.color.PrimaryButton);
			int avatarBackground = ContextCompat.getColor(ctx, R.color.white);

			Drawable initials = new InitialsDrawable(ctx).create(displayName,
					strokeColor, avatarBackground, strokeWidth);
			avatar.setImageDrawable(initials);
		}
	}

	/**
	 * Shows initials in passed image view. 
	 * If display name is empty shows default avatar bitmap.
	 * @param avatar
	 * @param displayName
	 */
	public static void showInitials(ImageView avatar, String displayName) {
		drawInitials(avatar, displayName, false, false);
	}

	/**
	 * Same as showInitials, except shows fatter stroke
	 * @param avatar
	 * @param displayName
	 */
	public static void showProfileInitials(ImageView avatar,
			String displayName) {
		drawInitials(avatar, displayName, true, false);
	}

	/**
	 * Same as showInitials, except uses the chat text color for the stroke
	 * @param avatar
	 * @param displayName
	 */
	public static void showChatInitials(ImageView avatar,
			String displayName) {
		drawInitials(avatar, displayName, false, true);
	}

	/**
	 * Returns default avatar bitmap
	 * @return
	 */
	public static Bitmap getDefaultAvatar() {
		// The bitmap is built once: the decoded resource sits in defaultAvatar only until
		// circledBitmap replaces it below, so later calls return the cached circle.
		if (defaultAvatar == null) {
			defaultAvatar = BitmapFactory.decodeResource(
					ClientCommonApplication.getInstance().getResources(),
					R.drawable.avatar_user);
			int fillColor = ContextCompat.getColor(ClientCommonApplication.getInstance(), R.color.PrimaryButton);
			Bitmap circledBitmap = Bitmap.createBitmap(defaultAvatar.getWidth(),
					defaultAvatar.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(circledBitmap);

			int color = 0xFF424242;
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, defaultAvatar.getWidth(), defaultAvatar.getHeight());

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// The SRC_IN color filter makes the circle come out in fillColor rather than in the
			// paint's own color.
			paint.setColorFilter(new PorterDuffColorFilter(fillColor, PorterDuff.Mode.SRC_IN));
			// The center and radius use integer halves, and the radius uses the width only, so a
			// 96x128 resource gives center (48, 64) and radius 48.
			canvas.drawCircle(defaultAvatar.getWidth() / 2,
					defaultAvatar.getHeight() / 2, defaultAvatar.getWidth() / 2,
					paint);
			// With SRC_IN as the transfer mode, the bitmap is drawn only where the circle has
			// alpha, which crops it to the circle; the color filter still on the paint recolors
			// its pixels to fillColor.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(defaultAvatar, rect, rect, paint);
			defaultAvatar = circledBitmap;
		}

		return defaultAvatar;
	}
	
	/**
	 * Builds the profile-style initials image (stroke 2, PrimaryButton stroke, white background)
	 * as a Bitmap; an empty name returns the shared default bitmap.
	 */
	public static Bitmap createInitialsBitmap(String displayName) {
		Bitmap result;

		if (TextUtils.isEmpty(displayName)) {
			result = getDefaultAvatar();
		} else {
			ClientCommonApplication ctx = ClientCommonApplication.getInstance();

			int strokeWidth = 2;
			int strokeColor = ContextCompat.getColor(ctx, R.color.PrimaryButton);
			int avatarBackground = ContextCompat.getColor(ctx, R.color.white);

			Drawable drawable = new InitialsDrawable(ctx).create(displayName,
					strokeColor, avatarBackground, strokeWidth);

			result = null;

			// When InitialsDrawable yields a BitmapDrawable that holds a bitmap, that bitmap is
			// returned directly and nothing is drawn.
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				if (bitmapDrawable.getBitmap() != null) {
					result = bitmapDrawable.getBitmap();
				}
			}

			if (result == null) {
				int defaultIconHeight;
				int defaultIconWidth;
				Resources res = ctx.getResources();
				defaultIconHeight = (int)res.getDimension(android.R.dimen.notification_large_icon_height);
				defaultIconWidth = (int)res.getDimension(android.R.dimen.notification_large_icon_width);

				// A non-positive intrinsic size falls back to the platform notification large-icon
				// dimensions for the canvas.
				if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
					result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				} else {
					result = Bitmap.createBitmap(defaultIconWidth, defaultIconHeight, Bitmap.Config.ARGB_8888);
				}

				Canvas canvas = new Canvas(result);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		}
		return result;
	}

	/**
	 * Compresses bitmap to JPEG and encodes it as base64
	 * @param bitmap
	 * @return
	 */
	public static String encodeToBase64(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG keeps no alpha channel, so transparency in the bitmap is not preserved in the
		// encoded text.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] result = stream.toByteArray();
		try {
			// Closing a ByteArrayOutputStream has no effect, so ignoring the IOException loses
			// nothing that toByteArray already copied.
			stream.close();
		} catch (IOException e) {
			// nothing to do
		}

		return StringUtils.encodeBase64(result);
	}
}
