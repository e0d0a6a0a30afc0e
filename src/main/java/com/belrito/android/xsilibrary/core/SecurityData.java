/*
 * Holds a list of level names and one override level, both plain references that the setters
 * replace and the getters return unchanged.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class SecurityData {
	private ArrayList<String> levels;
	private String overrideLevel;

	public void setLevels(ArrayList<String> levels) {
		this.levels = levels;
	}

	public ArrayList<String> getLevels() {
		return levels;
	}

	public void setOverrideLevel(String overrideLevel) {
		this.overrideLevel = overrideLevel;
	}

	public String getOverrideLevel() {
		return overrideLevel;
	}
}
