package com.belrito.android.common.notification;

/**
 * Told when voicemail and missed-call counts change (badges).
 */
public interface Notifiable {
	void onVoicemailArrived(int unreadVoicemailsCount);
	void onVoicemailRead();
	void onMissedCall();
	void onMissedCallRead();
}
