/*
 * Loads a JID's avatar bytes from the XMPP manager and decodes them into a bitmap. loadBitmap
 * decodes at full size, while loadCachedAvatar goes through decodeAvatar, which samples and then
 * scales the image to the platform notification large-icon size. Both pass a non-null result
 * through BitmapUtils.copyBitmap.
 */
package com.belrito.android.common.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.belrito.android.util.BitmapUtils;
import com.belrito.android.logging.Logger;
import com.belrito.xmpp.android.service.image.ImageDecoder;

import java.io.ByteArrayInputStream;

import org.belrito.common.application.ClientCommonApplication;

public class CachedAvatarLoader extends AvatarLoader {

    public final static String TAG = Logger.getTag(AvatarLoader.class);

    @Override
    public final Bitmap loadBitmap(String jid) {
        Bitmap bitmap = ImageDecoder.decodeBytes(ClientCommonApplication.getInstance().getXmppManager().getAvatar(jid));
        if(bitmap != null) {
            bitmap = BitmapUtils.copyBitmap(bitmap);
        }
        return bitmap;
    }

    public static Bitmap loadCachedAvatar(String jid) {
        byte[] avatarbytes = ClientCommonApplication.getInstance().getXmppManager().getAvatar(jid);
        Bitmap bitmap = decodeAvatar(avatarbytes);
        if (bitmap != null) {
            bitmap = BitmapUtils.copyBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * Decodes avatar into bitmap
     * 
     * @param avatarbytes
     *            bytes
     * @return bitmap
     */
    private static Bitmap decodeAvatar(byte[] avatarbytes) {
        Bitmap icon = null;

        // Null bytes skip decoding and return null.
        if (avatarbytes != null) {
            try {
                // Decoding avatar
                Resources res = ClientCommonApplication.getInstance().getResources();

                final int defaultIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
                final int defaultIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

                ByteArrayInputStream is = new ByteArrayInputStream(avatarbytes);
                // computeFactor reads the stream to choose a sample factor for the target height
                // and width, and leaves the stream consumed.
                int factor = ImageDecoder.computeFactor(is, defaultIconHeight, defaultIconWidth);
                is.close();

                // A fresh stream is needed for the actual decoding
                is = new ByteArrayInputStream(avatarbytes);

                icon = ImageDecoder.decodeSampled(factor, is);
                is.close();

                // Any size mismatch is stretched, without filtering, to exactly the target size,
                // ignoring aspect ratio: with a 64x64 target, an 80x60 sample becomes 64x64.
                if ((icon != null) && ((icon.getHeight() != defaultIconHeight) || (icon.getWidth() != defaultIconWidth))) {
                    icon = Bitmap.createScaledBitmap(icon, defaultIconWidth, defaultIconHeight, false);
                }

            } catch (Exception e) {
                // Failures are logged with an empty message, and the method returns whatever icon
                // holds, which is null if decoding never finished.
                Logger.error(TAG, "", e);
            }
        }

        return icon;
    }
}
