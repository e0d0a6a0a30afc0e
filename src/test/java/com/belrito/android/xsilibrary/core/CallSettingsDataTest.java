/*
 * Builds CallSettingsData from bare lists of service names and checks which licence tier and which
 * call-centre edition its getters pick from those names.
 */
package com.belrito.android.xsilibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The licence tiers that the login's licence step (job A2) reads from the assigned services. */
public class CallSettingsDataTest {

    /**
     * The names are copied into an ArrayList, so the setter gets a mutable list rather than the
     * fixed-size view from Arrays.asList.
     */
    private static CallSettingsData withServices(String... names) {
        CallSettingsData data = new CallSettingsData();
        data.setServiceNames(new ArrayList<>(Arrays.asList(names)));
        return data;
    }

    @Test
    public void richestMobileTierWinsAndNoneGivesNull() {
        // A list with no matching tier gives null, not an empty string.
        assertNull(withServices("Basic Call Logs").getBusinessCommunicatorMobileType());
        // With the audio mobile tier and a client-licence entry both present, the video tier is
        // reported, in lower case.
        assertEquals("broadtouch business communicator mobile - video", withServices(
                "BroadTouch Business Communicator Mobile - Audio", "Client License 17").getBusinessCommunicatorMobileType());
        // The tablet getter also answers with a lower-case tier name that reads "mobile".
        assertEquals("broadtouch business communicator mobile - audio",
                withServices("BroadTouch Business Communicator Tablet - Audio").getBusinessCommunicatorTabletType());
    }

    @Test
    public void callCenterEditionPrefersPremium() {
        assertEquals("Call Center - Premium",
                withServices("Call Center - Basic", "Call Center - Premium").getCallCenterEdition());
        // An empty service list gives null.
        assertNull(withServices().getCallCenterEdition());
    }
}
