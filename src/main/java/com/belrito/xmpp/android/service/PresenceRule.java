package com.belrito.xmpp.android.service;

import java.io.Serializable;

/**
 * A custom presence rule: what happens to calls while the user shows a presence mode. The action
 * is one of the rule actions (none, forward to number, voicemail, silent alert); the forward
 * number goes with it.
 */
public class PresenceRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mode;
	private String action;
	private String forwardNumber;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getForwardNumber() {
		return forwardNumber;
	}

	public void setForwardNumber(String forwardNumber) {
		this.forwardNumber = forwardNumber;
	}
}
