package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class ProtocolVersion {
	private String version;
	private ArrayList<Command> patchedCommands;

	public ProtocolVersion(String version, ArrayList<Command> patchedCommands) {
		this.version = version;
		this.patchedCommands = patchedCommands;
	}

	public String getVersion() {
		return version;
	}

	public ArrayList<Command> getPatchedCommands() {
		return patchedCommands;
	}

	/**
	 * The number before the first dot of the version ("21.5" gives 21), 0 when there is none.
	 */
	public int getMajor() {
		return part(0);
	}

	/**
	 * The number after the first dot ("21.5" gives 5), 0 when there is none.
	 */
	public int getMinor() {
		return part(1);
	}

	private int part(int index) {
		try {
			return Integer.parseInt(version.split("\\.")[index].trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
