/*
 * Declares one callback for a deleted CallRecord. Its signature matches CallLogDeletionListener
 * exactly, so a class implementing both provides one method for the two.
 */
package com.belrito.android.common.listeners;

import com.belrito.android.xsilibrary.core.CallRecord;

public interface CallLogChangedListener {

    void onCallLogDeleted(CallRecord callRecord);
}
