package com.belrito.android.common.config;

/** One main-screen tab of the configured tab order, named contacts, call, im, history or rooms. */
public class GetTabResponseEntry {

	private final String name;

	public GetTabResponseEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
