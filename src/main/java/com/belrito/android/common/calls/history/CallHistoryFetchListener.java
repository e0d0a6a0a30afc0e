/*
 * One call-history fetch reports here: the fetched log data on success, or the XSI exception on
 * failure.
 */
package com.belrito.android.common.calls.history;

import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.exception.XsiException;

/** Receives the outcome of CallHistoryManager.fetchLatestCallHistory. */
public interface CallHistoryFetchListener {

    void onCallLogsFetched(CallLogData fetchedEntries);

    void onCallLogsFetchFailed(XsiException e);
}
