/*
 * Pairs a version string with a list of feature names, both stored as the given references and
 * returned unchanged by the getters.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CommandVersion {
	private String version;
	private ArrayList<String> features;

	public CommandVersion(String version, ArrayList<String> features) {
		this.version = version;
		this.features = features;
	}

	public String getVersion() {
		return version;
	}

	public ArrayList<String> getFeatures() {
		return features;
	}
}
