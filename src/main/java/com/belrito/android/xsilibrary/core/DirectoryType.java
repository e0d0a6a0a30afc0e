package com.belrito.android.xsilibrary.core;

/**
 * The XSI directories the client searches: each one's resource under the user's directories
 * URL, the root element of its reply and the element of one entry. The configuration names only
 * the enterprise directory.
 */
public enum DirectoryType {
	ENTERPRISE("Enterprise", "Enterprise", "directoryDetails");

	private final String path;
	private final String mainTag;
	private final String entryTag;

	DirectoryType(String path, String mainTag, String entryTag) {
		this.path = path;
		this.mainTag = mainTag;
		this.entryTag = entryTag;
	}

	public String getPath() {
		return path;
	}

	public String getMainTag() {
		return mainTag;
	}

	public String getEntryTag() {
		return entryTag;
	}
}
