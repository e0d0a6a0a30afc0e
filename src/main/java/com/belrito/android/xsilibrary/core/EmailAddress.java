/*
 * An address and its label, fixed at construction; being Serializable, it can be written with Java
 * object streams.
 */
package com.belrito.android.xsilibrary.core;

public class EmailAddress implements java.io.Serializable {
	private String address;
	private String label;

	public EmailAddress(String address, String label) {
		this.address = address;
		this.label = label;
	}

	public String getAddress() {
		return address;
	}

	public String getLabel() {
		return label;
	}
}
