/*
 * Resolves SRV and NAPTR DNS records through dnsjava and lists the device's local network
 * addresses. Loading the class first loads three native libraries and turns on verbose dnsjava
 * output. resolveDNSHost runs a synchronous lookup and flattens each answer record into a row of
 * strings, returning null when it can't. getIPAddresses collects "address / interface" strings,
 * and printIPAddresses logs such a list.
 */
package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

public class DnsUtils {
    public static final String TAG = "DnsUtils";

    public static native void initialize();

    static {
        // These libraries load in this order, and nothing here catches a failure, so a missing
        // library makes class initialization fail.
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("DNS");

        // dnsjava reads this property for its options; setting it here means it is in place before
        // any Lookup this class creates.
        System.setProperty("dnsjava.options", "verbose=true");
    }

    /**
     * Standard DNS record type numbers. Only SRV and NAPTR are accepted by resolveDNSHost.
     */
    public static final int RTV_SRV = 33;
    public static final int RTV_A = 1;
    public static final int RTV_AAAA = 28;
    public static final int RTV_NAPTR = 35;
    public static final int RTV_Undefined = -1;

    /**
     * Resolves the SRV or NAPTR records of a host. Each row holds the fields
     * of one record (5 for SRV, 2 for NAPTR).
     * 
     * Returns null for an empty host, an unsupported type or a failed lookup.
     */
    public static String[][] resolveDNSHost(int type, String host) {
        String[][] retval = null;
        if (TextUtils.isEmpty(host)) {
            Logger.v(TAG, "DNS_MGR empty host, type: " + type);
        } else {

            int dnsType = 0;
            int dataCount;
            // Chooses the record type and how many fields each result row holds: 5 for SRV, 2 for
            // NAPTR. Any other type returns null.
            switch (type) {
            case RTV_SRV:
                dnsType = RTV_SRV;
                dataCount = 5;
                break;

            case RTV_NAPTR:
                dnsType = RTV_NAPTR;
                dataCount = 2;
                break;

            default:
                Logger.v(TAG, "DNS_MGR bad type: " + type);
                // Fires only when assertions are enabled; with them off, null is returned straight
                // away.
                assert (false);
                return null;
            }

            Lookup lookup;

            try {
                // The lookup runs on the calling thread and blocks until dnsjava has an answer or
                // gives up.
                lookup = new Lookup(host, dnsType);
                Record[] answers = lookup.run();
                int resultCode = lookup.getResult();
                // Zero is dnsjava's success code; answers is only read on this path.
                if (resultCode == 0) {
                    int[] dims = { answers.length, dataCount };
                    // Allocates an answers.length by dataCount array; each row is then replaced by
                    // the row built for that record.
                    retval = (String[][]) java.lang.reflect.Array.newInstance(
                            String.class, dims);
                    int idx = 0;
                    for (Record entry : answers) {
                        String data[] = new String[dataCount];
                        assert (entry.getType() == dnsType);

                        switch (dnsType) {
                        case RTV_SRV:
                            SRVRecord entrySRV = (SRVRecord) entry;
                            // Index 0 holds the target name. Indexes 1 to 4 hold priority, weight,
                            // port and TTL as decimal text.
                            data[0] = entrySRV.getTarget().toString();
                            data[1] = (new Long(entrySRV.getPriority())).toString();
                            data[2] = (new Long(entrySRV.getWeight())).toString();
                            data[3] = (new Long(entrySRV.getPort())).toString();
                            data[4] = (new Long(entrySRV.getTTL())).toString();
                            break;

                        case RTV_NAPTR:
                            NAPTRRecord entryNAPTR = (NAPTRRecord) entry;
                            // NAPTR rows hold the service field at index 0 and the replacement
                            // name at index 1.
                            data[0] = entryNAPTR.getService().toString();
                            data[1] = entryNAPTR.getReplacement().toString();
                            break;
                        }

                        // Rows keep the order in which dnsjava returned the records.
                        retval[idx++] = data;
                    }

                } else {
                    // On a failed lookup retval stays null.
                    Logger.e(TAG, "DNS_MGR Bad result: "
                            + lookup.getResult() + ", error: " + lookup.getErrorString());
                }
            } catch (Exception ioex) {
                // If an exception comes after retval was allocated, retval is still returned, and
                // rows not yet replaced hold only null entries.
                Logger.e(TAG, "DNS_MGR " + ioex.getMessage());
            }
        }
        return retval;
    }

    /**
     * Returns one "hostAddress / interfaceName" string per address of every interface. It never
     * returns null: after a SocketException it returns whatever was collected, which may be empty.
     */
    public static String[] getIPAddresses() {

        ArrayList<String> addresses = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface
                    .getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, hence the null
            // check.
            while (e != null && e.hasMoreElements()) {
                NetworkInterface intf = (NetworkInterface) e.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress iNetAddress = (InetAddress) enumIpAddr
                            .nextElement();
                    addresses.add((iNetAddress.getHostAddress()).toString()
                            + " / " + intf.getName());
                }
            }
        } catch (SocketException ex) {
            Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
            ex.printStackTrace();
        }

        String addrAr[] = new String[addresses.size()];
        addresses.toArray(addrAr);
        return addrAr;
    }

    /**
     * Logs one line per entry, so the list must not be null.
     */
    public static void printIPAddresses(String[] addressesList) {
        for (String address : addressesList) {
            Logger.v(TAG, "CONN_MGR Local address: " + address);
        }
    }

}
