/*
 * Calls XsiClient directly against the test XSI server to read, delete and clear alice's enhanced
 * and basic call logs, checking counts and the server's raw documents. The tests run in name
 * order, so i1 reads the logs before i4 deletes from them. Running i4 first would change the
 * counts i1 expects.
 */
package com.welmelin.android.common.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallRecord;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import testsupport.Servers;

/** I: the call history requests as CallHistoryManager and CallLogView send them, checked against the server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallLogJobsTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own client.
     */
    private final XsiClient xsi = Servers.client("alice@127.0.0.1", "alice1234");

    /**
     * Fetches the server's raw document at this path with alice's credentials, for checks that do
     * not rest on XsiClient's parsing.
     */
    private static String doc(String path) {
        return Servers.doc("alice@127.0.0.1", "alice1234", path);
    }

    @Test
    public void i1_historyFilteredAllPlacedReceivedMissed() throws Exception {
        CallLogData enhanced = xsi.getEnhancedCallLogs();
        assertEquals(1, enhanced.getPlacedCalls().size());
        assertEquals(2, enhanced.getReceivedCalls().size());
        assertEquals(1, enhanced.getMissedCalls().size());
        // 1 placed + 2 received + 1 missed = 4 entries in all.
        assertEquals(4, enhanced.getAllCalls().size());
        CallRecord newest = enhanced.getAllCalls().get(0);
        // The first entry of the combined list is 3004, a missed call.
        assertEquals("3004", newest.getCallId());
        assertTrue(newest.isMissed() && newest.isEnhanced());
        // a missed call shows its caller, as the log holds it (no called-party fields for missed calls)
        assertEquals("Dave Davis", newest.getDisplayName());
        assertFalse(newest.getFormattedNumber().isEmpty());
        CallRecord placed = enhanced.getPlacedCalls().get(0);
        assertEquals("+6495550102", placed.getNumber());
        assertEquals("02:00", placed.getDuration());

        CallLogData basic = xsi.getBasicCallLogs();
        assertEquals(5, basic.getAllCalls().size());
        assertEquals("Mum", basic.getAllCalls().get(0).getName());
        assertEquals(2, basic.getMissedCalls().size());
    }

    /** Clears all on the basic logs only: alice's enhanced placed and received calls stay for other jobs' tests. */
    @Test
    public void i4_deleteOneClearOneTypeClearAll() throws Exception {
        CallLogData enhanced = xsi.getEnhancedCallLogs();
        CallRecord received = enhanced.getReceivedCalls().get(0);
        assertTrue(xsi.deleteCallLog(received));
        // The trailing "<" makes the match exact, so an id such as 300 would not match inside
        // "<callLogId>3001<".
        assertFalse(doc("directories/EnhancedCallLogs").contains("<callLogId>" + received.getCallId() + "<"));
        // Of the 2 received entries, one is left.
        assertEquals(1, xsi.getEnhancedCallLogs().getReceivedCalls().size());

        // The counts below show what this call removed: the missed entry went, leaving 1 placed
        // and 1 received entry, 2 in all.
        xsi.deleteEnhancedCallLogs(128);
        CallLogData left = xsi.getEnhancedCallLogs();
        assertEquals(0, left.getMissedCalls().size());
        assertEquals(2, left.getAllCalls().size());


        CallRecord basicPlaced = xsi.getBasicCallLogs().getPlacedCalls().get(0);
        assertTrue(xsi.deleteCallLog(basicPlaced));
        assertFalse(doc("directories/CallLogs").contains("<callLogId>" + basicPlaced.getCallId() + "<"));
        // Clears the rest of the basic log, so none of its entries remain.
        xsi.deleteBasicCallLogs();
        assertEquals(0, xsi.getBasicCallLogs().getAllCalls().size());
    }
}
