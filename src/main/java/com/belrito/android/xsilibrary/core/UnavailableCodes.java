/*
 * Holds the agent unavailable codes with enabled and forced flags, plus a map from each code to
 * its description.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

public class UnavailableCodes {
	private ArrayList<String> codes;
	private boolean enabled;
	private boolean forced;

	public void setCodes(ArrayList<String> codes) {
		this.codes = codes;
	}

	public ArrayList<String> getCodes() {
		return codes;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	/**
	 * Filled by putDescription, where a repeated code replaces the earlier description;
	 * getDescriptions returns this live map, not a copy.
	 */
	private final HashMap<String, String> descriptions = new HashMap<String, String>();

	public void putDescription(String code, String description) {
		descriptions.put(code, description);
	}

	public boolean isForced() {
		return forced;
	}

	public HashMap<String, String> getDescriptions() {
		return descriptions;
	}
}
