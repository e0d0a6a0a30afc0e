package com.belrito.android.common.activity;

/**
 * One entry of an options list or popup menu: its label, the id reported when it is picked,
 * whether it can be picked and its icon (0 or -1 for none).
 */
public class OptionItem {

    private final String label;
    private final int id;
    private final boolean enabled;
    private final int icon;

    public OptionItem(String label) {
        this(label, 0);
    }

    public OptionItem(String label, int id) {
        this(label, id, true, 0);
    }

    /**
     * An entry of the text-only popup menus; type is always 0 there.
     */
    public OptionItem(String label, int id, byte type) {
        this(label, id, true, 0);
    }

    public OptionItem(String label, int id, boolean enabled, int icon) {
        this.label = label;
        this.id = id;
        this.enabled = enabled;
        this.icon = icon;
    }

    public final String getLabel() {
        return label;
    }

    public final int getId() {
        return id;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final int getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return label;
    }
}
