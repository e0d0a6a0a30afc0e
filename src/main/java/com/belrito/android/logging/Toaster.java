/*
 * Shows short toasts from any thread by posting each one to the main thread. The single handler is
 * bound to the main looper when the class loads.
 */
package com.belrito.android.logging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows short toasts from any thread. */
public final class Toaster {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Toaster() {
    }

    public static void show(final Context context, final CharSequence text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
