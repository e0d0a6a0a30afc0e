package com.belrito.android.common.calls;

import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallStartData;
import com.belrito.android.xsilibrary.core.MobileIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Servers;

/** H: the XSI requests of CallHelper's call-through and callback tasks, checked against the server. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceJobsTest {

    private final XsiClient xsi = Servers.client("alice@127.0.0.1", "alice1234");

    @Test
    public void h1_callThroughGetsImrn() throws Exception {
        String imrn = xsi.makeCallRequest("+6421550101", "+6495550103");
        assertTrue(imrn, imrn.startsWith("+6499000"));
        assertTrue(Servers.doc("alice@127.0.0.1", "alice1234", "calls")
                .contains("<imrn>" + imrn + "</imrn><callingPartyAddress>+6421550101</callingPartyAddress><calledPartyAddress>+6495550103<"));
        Servers.send("DELETE", "alice@127.0.0.1", "alice1234", "calls/imrn/" + imrn.substring(8));
    }

    @Test
    public void h2_callbackStartsCallOnServer() throws Exception {
        CallStartData call = xsi.requestCallback("+6495550104");
        String calls = Servers.doc("alice@127.0.0.1", "alice1234", "calls");
        assertTrue(calls.contains("<callId>" + call.getCallId() + "</callId>"));
        assertTrue(calls.contains("<address>+6495550104</address>"));
        Servers.send("DELETE", "alice@127.0.0.1", "alice1234", "calls/" + call.getCallId());
    }

    /** As DualPersonaCallTask: personal number unblocks the caller id and sets the own identity's calling line id; hidden blocks it. */
    @Test
    public void h3_dualPersonaCallSetsCallerId() throws Exception {
        MobileIdentity own = xsi.getMobileIdentities().get(0);
        xsi.setServiceSettings(206, new CallForwardData(false, null, false, -1));
        xsi.setCallingLineIdEnabled(own.getUrl(), true);
        assertTrue(Servers.doc("alice@127.0.0.1", "alice1234", "services/BroadWorksMobility/MobileIdentity/" + own.getPhoneNumber())
                .contains("<useMobilityCallingLineID>true<"));
        xsi.setCallingLineIdEnabled(own.getUrl(), false);
        assertTrue(Servers.doc("alice@127.0.0.1", "alice1234", "services/BroadWorksMobility/MobileIdentity/" + own.getPhoneNumber())
                .contains("<useMobilityCallingLineID>false<"));
        xsi.setServiceSettings(206, new CallForwardData(true, null, false, -1));
        assertTrue(xsi.getServiceSettings(206).isActive());
        xsi.setServiceSettings(206, new CallForwardData(false, null, false, -1));
    }
}
