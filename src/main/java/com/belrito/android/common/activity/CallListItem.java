package com.belrito.android.common.activity;

/**
 * One row of the current-calls bar: the call id with the name and number shown for it.
 */
public class CallListItem {

    private final int callId;
    private String name;
    private String number;

    public CallListItem(int callId) {
        this.callId = callId;
    }

    public final int getCallId() {
        return callId;
    }

    public final void setNameAndNumber(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * The name, or the number when there is no name.
     */
    @Override
    public String toString() {
        return name == null || name.length() == 0 ? number : name;
    }
}
