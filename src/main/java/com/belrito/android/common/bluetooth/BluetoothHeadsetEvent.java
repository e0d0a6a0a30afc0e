package com.belrito.android.common.bluetooth;

import java.util.ArrayList;

/**
 * One vendor-specific headset event (+XEVENT): its event name and the attributes VendorEventParser
 * reads from its arguments, in order; a name may occur more than once.
 */
public class BluetoothHeadsetEvent {
    static final String AUDIO_STATUS = "AUDIO";
    static final String DIAL_STRING = "DIAL";
    static final String A2DP_STATE = "A2DP";
    static final String SETTINGS = "SETTINGS";
    static final String DEVICE_INFO = "DEVICEINFO";
    static final String LANGUAGE = "LANG";
    static final String BATTERY_STATUS = "BATTERY";
    static final String CONNECTED_DEVICES = "CONNECTED";
    static final String BUTTON_PRESS = "BUTTON";
    static final String NO_OP_1 = "DON";
    static final String NO_OP_2 = "DOFF";

    /** pressType of a BUTTON_PRESS event. */
    private static final int PRESS_SHORT = 1;
    private static final int PRESS_LONG = 2;

    private final String eventName;
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<Object> values = new ArrayList<Object>();

    BluetoothHeadsetEvent(String eventName) {
        this.eventName = eventName;
    }

    void addAttribute(String name, Object value) {
        names.add(name);
        values.add(value);
    }

    private Object getAttribute(String name) {
        int index = names.indexOf(name);
        return index >= 0 ? values.get(index) : null;
    }

    /**
     * The BluetoothHeadsetReceiver action code of the event: 3/4 volume up/down, 7 a press and
     * 8 a long press of the hook or talk button; -1 for everything else.
     */
    int getHeadsetAction() {
        if (!BUTTON_PRESS.equals(eventName)) {
            return -1;
        }
        Object buttonName = getAttribute("buttonName");
        Object pressType = getAttribute("pressType");
        if ("volume up".equals(buttonName)) {
            return 3;
        } else if ("volume down".equals(buttonName)) {
            return 4;
        } else if ("hook".equals(buttonName) || "talk".equals(buttonName)) {
            if (Integer.valueOf(PRESS_SHORT).equals(pressType)) {
                return 7;
            } else if (Integer.valueOf(PRESS_LONG).equals(pressType)) {
                return 8;
            }
        }
        return -1;
    }
}
