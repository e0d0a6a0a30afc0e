/*
 * One call-forward setting fixed at construction: whether it is active, the target number, ring
 * splash and a ring count. Nothing checks the count's range or that an active setting has a
 * number.
 */
package com.belrito.android.xsilibrary.core;

public class CallForwardData {
	private boolean active;
	private String number;
	private boolean ringSplash;
	private int numberOfRings;

	public CallForwardData(boolean active, String number, boolean ringSplash, int numberOfRings) {
		this.active = active;
		this.number = number;
		this.ringSplash = ringSplash;
		this.numberOfRings = numberOfRings;
	}

	public boolean isActive() {
		return active;
	}

	public String getNumber() {
		return number;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}

	public int getNumberOfRings() {
		return numberOfRings;
	}
}
