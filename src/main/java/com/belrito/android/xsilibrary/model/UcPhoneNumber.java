/*
 * A phone number with an int type and a label. The no-argument constructor leaves number and label
 * null and type 0, and there are no setters to change them.
 */
package com.belrito.android.xsilibrary.model;

public class UcPhoneNumber implements java.io.Serializable {
	private String number;
	private int type;
	private String label;

	public UcPhoneNumber() {
	}

	public UcPhoneNumber(String number, int type, String label) {
		this.number = number;
		this.type = type;
		this.label = label;
	}

	public String getNumber() {
		return number;
	}

	public int getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
