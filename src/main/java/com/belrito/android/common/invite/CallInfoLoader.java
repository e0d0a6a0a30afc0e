package com.belrito.android.common.invite;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Looks up the names of a caller.
 */
public interface CallInfoLoader {
	void lookup(String uri, CallInfoUpdateListener listener);
}
