package com.belrito.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds the intents the app starts. */
public final class IntentFactory {

    private IntentFactory() {
    }

    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    /** Opens the device dialer with the number filled in. */
    public static Intent createDialIntent(String number) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
    }
}
