/*
 * Holds one collaborate bridge with its number, extension, participant limit and rooms, all filled
 * in through setters.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CollaborateData {
	private String bridgeId;
	private String phoneNumber;
	private String extension;
	private int maxParticipants;
	private ArrayList<CollaborateRoom> rooms;

	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * Stored without a range check, and it stays 0 until set.
	 */
	public void setMaxParticipants(int maxParticipants) {
		this.maxParticipants = maxParticipants;
	}

	/**
	 * The list is kept by reference, so later changes by the caller show through getRooms. It is
	 * null until set.
	 */
	public void setRooms(ArrayList<CollaborateRoom> rooms) {
		this.rooms = rooms;
	}

	public ArrayList<CollaborateRoom> getRooms() {
		return rooms;
	}
}
