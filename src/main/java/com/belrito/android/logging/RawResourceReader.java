/*
 * Reads a whole raw resource into a UTF-8 string, and opens a chooser of mail apps with a given
 * subject and body. Both are static helpers that work through the caller's context.
 */
package com.belrito.android.logging;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads raw resources as text and hands text to an e-mail client. */
public final class RawResourceReader {

    private RawResourceReader() {
    }

    public static String readRaw(Context context, int resId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(resId)) {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, so the loop stops there. Data is copied in chunks
            // of at most 4096 bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // On an I/O failure the error is logged and whatever bytes were read so far are still
            // decoded. The result may then be partial or empty, but it is never null.
            Logger.error(Logger.getTag(RawResourceReader.class), "", e);
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void sendEmail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This mail message type limits the chooser to apps that accept that type.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, subject);
        // Without this flag, starting an activity from a non-activity context such as the
        // application context is refused.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
