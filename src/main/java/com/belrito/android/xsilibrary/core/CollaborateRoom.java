/*
 * Holds a collaboration room's id, type and name, each set through its own setter; only the id and
 * type have getters.
 */
package com.belrito.android.xsilibrary.core;

public class CollaborateRoom {
	private String id;
	private String type;
	private String name;

	public void setRoomId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setRoomType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}
}
