package com.belrito.android.common.adapters;

/**
 * A call-center agent state: the value the server uses ("Sign-In", "Available", ...), its label
 * and the text that explains it.
 */
public class CallCenterStatus {

    private final String name;
    private final int labelId;
    private final int descriptionId;

    public CallCenterStatus(String name, int labelId, int descriptionId) {
        this.name = name;
        this.labelId = labelId;
        this.descriptionId = descriptionId;
    }

    public final String getName() {
        return name;
    }

    public final int getDescriptionId() {
        return descriptionId;
    }
}
