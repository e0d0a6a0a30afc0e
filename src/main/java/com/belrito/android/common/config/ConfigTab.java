package com.belrito.android.common.config;

/** A tab read from the config file's tabs element, ordered by its position attribute. */
public class ConfigTab extends GetTabResponseEntry implements Comparable<ConfigTab> {

	private int position;

	public ConfigTab(String name) {
		super(name);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int compareTo(ConfigTab other) {
		return position < other.position ? -1 : (position == other.position ? 0 : 1);
	}
}
