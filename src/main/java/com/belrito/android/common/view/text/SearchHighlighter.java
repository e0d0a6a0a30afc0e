package com.belrito.android.common.view.text;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import nz.co.spark.cloudphone.android.R;

/**
 * This formats text for searches. It highlights the searched text
 */
public final class SearchHighlighter {

    /** Color of the highlighted text */
    private int highlightColor;

    /**
     * Constructor
     * 
     * @param ctx Context
     */
    public SearchHighlighter(final Context ctx) {
        highlightColor = ContextCompat.getColor(ctx, R.color.AccentText);
    }

    /**
     * Highlights a display name based on a search string. All the
     * characters are folded to lowercase so this is case insensitive.
     * 
     * @param displayName Display name to be highlighted.
     * @param searchStr String to highlight in the display name.
     *
     * @return Spannable object with the highlighted display name
     */
    public Spannable highlight(String displayName, String searchStr) {
        // The span is created even when searchStr is empty, so callers always get a Spannable of
        // the full name.
        Spannable wordToSpan = new SpannableString(displayName);

        if (!TextUtils.isEmpty(searchStr)) {
            String lowerText = displayName.toLowerCase();
            String lowerSearch = searchStr.toLowerCase();
            int searchStrLength = lowerSearch.length();
            // This is the number of start positions where a match can fit. For example, "anna"
            // searched for "an" gives 4 - 2 + 1 = 3. A search longer than the name gives zero or
            // less, so nothing is highlighted.
            int length = (lowerText.length() - searchStrLength) + 1;

            for (int i = 0; i < length; i++) {
                // Overlapping matches each get their own span: "aa" in "aaa" colours 0-2 and 1-3.
                if (lowerText.startsWith(lowerSearch, i)) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
                    wordToSpan.setSpan(colorSpan, i, i + searchStrLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return wordToSpan;
    }
}
