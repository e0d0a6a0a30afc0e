/*
 * Decodes the argument array of a vendor-specific headset event intent into a
 * BluetoothHeadsetEvent. parseEvent reads the event name from the first argument, builds the event
 * with it, and then adds named attributes chosen by that name. Four fixed lookup tables, built in
 * static initialisers, turn numeric ids into language, profile, codec and button names. Unknown
 * event names return null, and malformed arguments throw, which the receiver handles the same way.
 */
package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser for Vendor Specific Headset Events from the BlueTooth Class
 */
final class VendorEventParser {

    /**
     * Maps numeric language ids to locale strings for LANGUAGE events; an id that is not listed
     * gives a null attribute value.
     */
    private static Map<Integer, String> languageNames;

    static {
        Map<Integer, String> lnm = new HashMap<Integer, String>();
        lnm.put(Integer.valueOf(1033), "en_US");
        lnm.put(Integer.valueOf(2057), "en_GB");
        lnm.put(Integer.valueOf(1041), "ja_JP");
        lnm.put(Integer.valueOf(1046), "pt_BR");
        lnm.put(Integer.valueOf(2070), "pt_PT");
        lnm.put(Integer.valueOf(1036), "fr_FR");
        lnm.put(Integer.valueOf(2058), "es_MX");

        languageNames = Collections.unmodifiableMap(lnm);

    }

    // Some helpful constants to associate names with fields
    private static int PROFILE_A2DP = 0x10;
    private static int PROFILE_AVRCP = 0x20;
    private static int PROFILE_HFP = 0x40;
    private static int PROFILE_HSP = 0x80;
    private static int PROFILE_NEO = 0x100;
    private static int PROFILE_CASIRA = 0x200;
    private static int PROFILE_TURBO_BASE = 0x400;
    private static int PROFILE_DONGLE = 0x800;

    /**
     * The order in which CONNECTED_DEVICES masks are tested, so profile names are added lowest bit
     * first.
     */
    private static int[] PROFILE_FLAGS = new int[] { PROFILE_A2DP, PROFILE_AVRCP, PROFILE_HFP, PROFILE_HSP,
            PROFILE_NEO, PROFILE_CASIRA, PROFILE_TURBO_BASE, PROFILE_DONGLE };

    /**
     * Keyed by the same bit values as PROFILE_FLAGS, so each set bit finds its name.
     */
    private static Map<Integer, String> profileNames;

    static {
        Map<Integer, String> pnm = new HashMap<Integer, String>();
        pnm.put(Integer.valueOf(PROFILE_A2DP), "A2DP");
        pnm.put(Integer.valueOf(PROFILE_AVRCP), "AVRCP");
        pnm.put(Integer.valueOf(PROFILE_HFP), "HFP");
        pnm.put(Integer.valueOf(PROFILE_HSP), "HSP");
        pnm.put(Integer.valueOf(PROFILE_NEO), "NEO");
        pnm.put(Integer.valueOf(PROFILE_CASIRA), "CASIRA");
        pnm.put(Integer.valueOf(PROFILE_TURBO_BASE), "TURBO_BASE");
        pnm.put(Integer.valueOf(PROFILE_DONGLE), "DONGLE");
        profileNames = Collections.unmodifiableMap(pnm);
    }

    /**
     * Looked up with the digits above the direction digit of an AUDIO_STATUS value; an unlisted
     * number gives a null codec attribute.
     */
    private static Map<Integer, String> codecNames;

    static {
        Map<Integer, String> cnm = new HashMap<Integer, String>();
        cnm.put(Integer.valueOf(1), "CVSD");
        cnm.put(Integer.valueOf(2), "G.726");
        cnm.put(Integer.valueOf(3), "G.722");
        cnm.put(Integer.valueOf(4), "mSBC");
        cnm.put(Integer.valueOf(5), "A2DP");

        codecNames = Collections.unmodifiableMap(cnm);
    }

    /**
     * Button ids from BUTTON_PRESS events; an unlisted id gives a null buttonName while buttonId
     * still holds the number.
     */
    private static Map<Integer, String> buttonNames;

    static {
        Map<Integer, String> bnm = new HashMap<Integer, String>();
        bnm.put(Integer.valueOf(1), "power");
        bnm.put(Integer.valueOf(2), "hook");
        bnm.put(Integer.valueOf(3), "talk");
        bnm.put(Integer.valueOf(4), "volume up");
        bnm.put(Integer.valueOf(5), "volume down");
        bnm.put(Integer.valueOf(6), "mute");
        bnm.put(Integer.valueOf(7), "play");
        bnm.put(Integer.valueOf(8), "pause");
        bnm.put(Integer.valueOf(9), "forward");
        bnm.put(Integer.valueOf(10), "rewind");
        bnm.put(Integer.valueOf(11), "next");
        bnm.put(Integer.valueOf(12), "previous");
        bnm.put(Integer.valueOf(13), "stop");

        buttonNames = Collections.unmodifiableMap(bnm);
    }

    /**
     * Each branch reads args by fixed position and casts them, so a missing argument or wrong type
     * throws ArrayIndexOutOfBoundsException or ClassCastException instead of returning null.
     */
    static BluetoothHeadsetEvent parseEvent(Intent intent) {
        BluetoothHeadsetEvent btEvent;
        Bundle bundle = intent.getExtras();
        Object[] args = (Object[])
                bundle.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);

        // The first Object is always the event string
        String eventValue = (String) args[0];
        // The event is built before its name is checked, and is replaced by null if no branch
        // matches.
        btEvent = new BluetoothHeadsetEvent(eventValue);

        // Parse the remaining args based on the Vendor Event string
        if (BluetoothHeadsetEvent.AUDIO_STATUS.equals(eventValue)) {

            Integer audioStatusParam = (Integer) args[1];

            // AUDIO_STATUS packs its fields into decimal digits. Example: for 412345, the two
            // lowest digits, 412345 % 100 = 45, are the microphone gain, and 0 is reported as
            // muted.
            int microphoneGain = audioStatusParam % 100;
            btEvent.addAttribute("microphoneGain", (microphoneGain > 0 ? Integer.valueOf(microphoneGain) : "muted"));

            int speakerGain = 0;
            if (audioStatusParam > 100) {
                // For 412345: (412345 - 45) / 100 = 4123, and 4123 % 100 = 23. A value of 100 or
                // less has no speaker digits and is reported as muted.
                speakerGain = ((audioStatusParam - microphoneGain) / 100) % 100;
            }
            btEvent.addAttribute("speakerGain", (speakerGain > 0 ? Integer.valueOf(speakerGain) : "muted"));

            // Values from 10000 up also carry the direction and codec
            if (audioStatusParam >= 10000) {
                // For 412345: (412345 - (2300 + 45)) / 10000 = 41, and 41 % 10 = 1, which gives
                // otherDevice; only 0 means hostDevice.
                int direction = ((audioStatusParam - ((speakerGain * 100) + microphoneGain)) / 10000)
                        % 10;
                btEvent.addAttribute("direction", (direction == 0 ? "hostDevice" : "otherDevice"));
                // For 412345: 412345 / 100000 = 4, which codecNames maps to mSBC.
                int codec = audioStatusParam / 100000;
                btEvent.addAttribute("codec", codecNames.get(Integer.valueOf(codec)));
            }
        } else if (BluetoothHeadsetEvent.DIAL_STRING.equals(eventValue)) {
            btEvent.addAttribute("dialString", args[1]);

        } else if (BluetoothHeadsetEvent.A2DP_STATE.equals(eventValue)) {
            // Zero means off and any other value means on.
            btEvent.addAttribute("A2DP", ((Integer) args[1]) == 0 ? "off" : "on");

        } else if (BluetoothHeadsetEvent.SETTINGS.equals(eventValue)) {
            for (int i = 1; i < args.length; i++) {
                // Each remaining arg should be a key=value string; "a=b=c" splits into three parts
                // and "a=" into one, because split drops trailing empty strings, so both are
                // skipped.
                String[] settings = ((String) args[i]).split("=");
                if (settings != null && settings.length == 2) {
                    btEvent.addAttribute(settings[0], settings[1]);
                }
            }

        } else if (BluetoothHeadsetEvent.DEVICE_INFO.equals(eventValue)) {
            // Positions one to five are stored as given, without casting.
            btEvent.addAttribute("manufacturerID", args[1]);
            btEvent.addAttribute("productID", args[2]);
            btEvent.addAttribute("usbPID", args[3]);
            btEvent.addAttribute("firmwareID", args[4]);
            btEvent.addAttribute("serialNumber", args[5]);

        } else if (BluetoothHeadsetEvent.LANGUAGE.equals(eventValue)) {
            // The raw argument is used as the key, so only an Integer id can match a language
            // entry.
            btEvent.addAttribute("language", languageNames.get(args[1]));

        } else if (BluetoothHeadsetEvent.BATTERY_STATUS.equals(eventValue)) {
            Integer batteryLevel = (Integer) args[1];
            Integer numLevels = (Integer) args[2];
            Integer minutesLeft = (Integer) args[3];
            Integer charging = (Integer) args[4];
            btEvent.addAttribute("level", batteryLevel);
            // Only 1 counts as charging; any other value gives "false".
            btEvent.addAttribute("charging", charging.intValue() == 1 ? "true" : "false");
            btEvent.addAttribute("minutesOfTalkTime", minutesLeft);
            btEvent.addAttribute("numLevels", numLevels);

        } else if (BluetoothHeadsetEvent.CONNECTED_DEVICES.equals(eventValue)) {

            // The args after the name come in pairs of device name and profile mask, so i advances
            // twice per device; an odd count throws when the last mask is read.
            for (int i = 1; i < args.length; i++) {
                String deviceName = (String) args[i];
                btEvent.addAttribute("connectedDeviceName", deviceName);

                // The next arg is the device's profile bit mask
                i++;
                int fields = (Integer) args[i];
                // Example: a mask of 0x50 sets the 0x10 and 0x40 bits, adding A2DP and then HFP;
                // bits outside the table are ignored.
                for (int bitMask : PROFILE_FLAGS) {
                    if ((bitMask & fields) != 0) {
                        btEvent.addAttribute("deviceProfile-1", profileNames.get(bitMask));
                    }
                }
            }

        } else if (BluetoothHeadsetEvent.BUTTON_PRESS.equals(eventValue)) {
            Integer id = (Integer) args[1];
            Integer pressTypeParam = (Integer) args[2];

            // The id and press type are stored as raw numbers next to the looked-up name.
            btEvent.addAttribute("buttonId", id);
            btEvent.addAttribute("buttonName", buttonNames.get(id));
            btEvent.addAttribute("pressType", pressTypeParam);

        } else if (BluetoothHeadsetEvent.NO_OP_1.equals(eventValue)) {
            // Known event without parameters

        } else if (BluetoothHeadsetEvent.NO_OP_2.equals(eventValue)) {
            // No-Op
        } else {
            // Any other event name returns null, which the receiver treats as an event it could
            // not parse.
            btEvent = null;
        }
        return btEvent;
    }
}
