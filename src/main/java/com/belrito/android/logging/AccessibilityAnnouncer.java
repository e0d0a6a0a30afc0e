package com.belrito.android.logging;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

/** Speaks a screen title or a message through the accessibility service when one is on. */
public final class AccessibilityAnnouncer {

    private AccessibilityAnnouncer() {
    }

    public static void announceTitle(Context context, View view, CharSequence text) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled() && view != null) {
            view.announceForAccessibility(text);
        }
    }
}
