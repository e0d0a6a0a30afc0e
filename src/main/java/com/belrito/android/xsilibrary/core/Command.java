/*
 * Pairs a command path with its list of CommandVersion entries; both are stored as the given
 * references and returned unchanged.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class Command {
	private String path;
	private ArrayList<CommandVersion> versions;

	public Command(String path, ArrayList<CommandVersion> versions) {
		this.path = path;
		this.versions = versions;
	}

	public String getPath() {
		return path;
	}

	public ArrayList<CommandVersion> getVersions() {
		return versions;
	}
}
