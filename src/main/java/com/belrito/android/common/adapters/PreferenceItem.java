package com.belrito.android.common.adapters;

/**
 * One choice of a list preference: its stored value (key), the string resource shown for it and
 * whether it is the chosen one.
 */
public class PreferenceItem {

    private final String key;
    private final int textId;
    private boolean checked;

    public PreferenceItem(String key, int textId) {
        this.key = key;
        this.textId = textId;
    }

    public final String getKey() {
        return key;
    }

    public final int getText() {
        return textId;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }
}
