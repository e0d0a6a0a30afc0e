/*
 * Seeds dnsjava's default cache with one SRV record and one NAPTR record. It then checks the
 * string rows that DnsUtils.resolveDNSHost builds from them, and the null result for an empty
 * name.
 */
package com.belrito.dns;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Credibility;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;

/** SIP/XMPP SRV discovery: the records come from dnsjava's cache, as no DNS server is reachable here. */
@RunWith(RobolectricTestRunner.class)
public class DnsJobsTest {

    @After
    public void forget() {
        // A fresh cache replaces the seeded one, so later tests start without these records.
        Lookup.setDefaultCache(new Cache(DClass.IN), DClass.IN);
    }

    @Test
    public void l5_srvAndNaptrRecordsOfADomain() throws Exception {
        Cache cache = new Cache(DClass.IN);
        Name sip = Name.fromString("_sip._udp.example.test.");
        // Priority 10, weight 60, port 5060, TTL 3600, target sip1. AUTH_ANSWER credibility is
        // high enough for Lookup to answer from the cache alone.
        cache.addRecord(new SRVRecord(sip, DClass.IN, 3600, 10, 60, 5060, Name.fromString("sip1.example.test.")), Credibility.AUTH_ANSWER);
        Name naptr = Name.fromString("example.test.");
        // The NAPTR record's replacement is the SRV name above, so the two records chain together.
        cache.addRecord(new NAPTRRecord(naptr, DClass.IN, 3600, 50, 50, "s", "SIP+D2U", "", sip), Credibility.AUTH_ANSWER);
        Lookup.setDefaultCache(cache, DClass.IN);

        String[][] srv = DnsUtils.resolveDNSHost(DnsUtils.RTV_SRV, "_sip._udp.example.test.");
        // Each SRV row holds the target, priority, weight, port and TTL, all as strings.
        assertArrayEquals(new String[] { "sip1.example.test.", "10", "60", "5060", "3600" }, srv[0]);
        String[][] naptrs = DnsUtils.resolveDNSHost(DnsUtils.RTV_NAPTR, "example.test.");
        // A NAPTR row holds only the service field and the replacement name.
        assertArrayEquals(new String[] { "SIP+D2U", "_sip._udp.example.test." }, naptrs[0]);
        assertNull(DnsUtils.resolveDNSHost(DnsUtils.RTV_SRV, ""));
    }
}
