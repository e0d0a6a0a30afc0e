package com.belrito.android.groupchat;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * A contact's location from its presence ("geoloc" extension): locality, region, country, time
 * zone and a free text.
 */
public class GeoLocation {

    private final String locality;
    private final String region;
    private final String country;
    private final String timezone;
    private final String locationText;

    public GeoLocation(DefaultPacketExtension ext) {
        locality = ext.getValue("locality");
        region = ext.getValue("region");
        country = ext.getValue("country");
        timezone = ext.getValue("timezone");
        locationText = ext.getValue("locationtext");
    }

    /**
     * "locality, region, country" of the parts that are set.
     */
    public String getAddress() {
        StringBuilder address = new StringBuilder();
        for (String part : new String[] { locality, region, country }) {
            if (!TextUtils.isEmpty(part)) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(part);
            }
        }
        return address.toString();
    }

    /**
     * The free text, else the address.
     */
    public String getText() {
        return TextUtils.isEmpty(locationText) ? getAddress() : locationText;
    }

    /**
     * The text with the time zone, when there is one.
     */
    public String getDescription() {
        String text = getText();
        return TextUtils.isEmpty(timezone) ? text : text + " (" + timezone + ")";
    }
}
