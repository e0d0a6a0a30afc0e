/*
 * Declares deletion of one CallRecord and a separate request to clear every record.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallRecord;

public interface CallLogActionListener {

    void deleteCallLog(CallRecord callRecord);

    void onClearAllRequested();
}
