/*
 * Callback asked to show a contact card for a CallRecord, given a View along with it.
 */
package com.belrito.android.common.listeners;

import android.view.View;

import com.belrito.android.xsilibrary.core.CallRecord;

public interface OnShowCallLogContactCardListener {

    void onShowCallLogContactCard(View view, CallRecord callRecord);
}
