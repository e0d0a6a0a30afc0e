package com.belrito.android.util;

/** HTML helpers for chat text. */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /** Removes the paragraph wrappers that Html.toHtml adds around the text. */
    public static String sanitize(String html) {
        return html.replaceAll("</?p[^>]*>", "");
    }
}
