package com.belrito.android.common.invite;

/**
 * Told when the invitation queue has a new invitation to show.
 */
public interface InviteListener {
	void onInviteChanged();
}
