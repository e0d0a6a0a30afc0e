package com.belrito.android.common.calls.controller;

import com.belrito.android.xsilibrary.model.Contact;

/**
 * One conference participant as the participants list shows it: the contact and its state in the
 * conference.
 */
public class ParticipantData {
	private final Contact contact;
	private final int participantState;

	public ParticipantData(Contact contact, int participantState) {
		this.contact = contact;
		this.participantState = participantState;
	}

	public Contact getContact() {
		return contact;
	}

	public int getParticipantState() {
		return participantState;
	}
}
