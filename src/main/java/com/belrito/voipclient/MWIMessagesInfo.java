/*
 * Holds the four counts of one message-waiting indication, fixed when it is built and read through
 * public final fields.
 */
package com.belrito.voipclient;

/**
 * Message counts of one message-waiting indication.
 */
public class MWIMessagesInfo {
	public final int newMessages;
	public final int oldMessages;
	public final int newUrgentMessages;
	public final int oldUrgentMessages;

	/**
	 * Package-private, so only code in this package creates one.
	 */
	MWIMessagesInfo(int newMessages, int oldMessages, int newUrgentMessages, int oldUrgentMessages) {
		this.newMessages = newMessages;
		this.oldMessages = oldMessages;
		this.newUrgentMessages = newUrgentMessages;
		this.oldUrgentMessages = oldUrgentMessages;
	}
}
