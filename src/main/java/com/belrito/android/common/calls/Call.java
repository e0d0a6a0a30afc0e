package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.model.Contact;
import com.welmelin.android.common.helpers.ContactNames;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * One SIP call as the app tracks it: its remote parties, its state (1 outgoing, 2 incoming,
 * 3 established, 4 waiting behind another call) and its hold, mute, video, transfer and
 * conference flags. The VoIP engine is driven by SipCallManager; this only keeps the state.
 */
public class Call {
	private static final int STATE_OUTGOING = 1;
	private static final int STATE_ESTABLISHED = 3;

	private int id;
	private int state;
	private final boolean outgoing;
	private boolean video;
	private int transferTalkFirstId = -1;
	private boolean fac;
	private String securityLevel;
	private ArrayList<String> waitingDTMFs;
	private boolean testCall;
	private String originalDialedNumber;

	private final Contact callContactInfo;
	private final Vector<Contact> remoteContactInfos = new Vector<Contact>();
	private Contact lastConferenceContact;
	private String paiName;
	private String paiNumber;
	private String displayName = "";
	private String displayNumber = "";

	private Date startTime;
	private boolean muted;
	private boolean onHold;
	private boolean remoteHold;
	private boolean terminated;
	private boolean earlyMedia;
	private boolean handover;
	private boolean completedElsewhere;
	private boolean conference;
	private boolean pendingConference;
	private boolean pendingParticipant;

	public Call(int id, Contact contactInfo, int state, boolean isVideo, String securityLevel) {
		this(id, contactInfo, state, isVideo, -1, false, securityLevel, null, false, null);
	}

	public Call(int id, Contact contactInfo, int state, boolean isVideo, int transferTalkFirstId, boolean isFAC,
			String securityLevel, ArrayList<String> waitingDTMFs, boolean isTestCall, String originalDialedNumber) {
		this.id = id;
		this.callContactInfo = contactInfo;
		this.remoteContactInfos.add(contactInfo);
		this.state = state;
		this.outgoing = state == STATE_OUTGOING;
		this.video = isVideo;
		this.transferTalkFirstId = transferTalkFirstId;
		this.fac = isFAC;
		this.securityLevel = securityLevel;
		this.waitingDTMFs = waitingDTMFs;
		this.testCall = isTestCall;
		this.originalDialedNumber = originalDialedNumber;
	}

	public int getId() {
		return id;
	}

	public int getState() {
		return state;
	}

	public Contact getCallContactInfo() {
		return callContactInfo;
	}

	public Vector<Contact> getRemoteContactInfosList() {
		return remoteContactInfos;
	}

	public void addRemoteContactInfo(Contact contact) {
		remoteContactInfos.add(contact);
		lastConferenceContact = contact;
	}

	/**
	 * Drops the conference participants whose number is the given remote party.
	 */
	public void removeRemoteContactInfo(String remoteParty) {
		for (int i = remoteContactInfos.size() - 1; i > 0; i--) {
			Contact contact = remoteContactInfos.get(i);
			if (remoteParty != null && (remoteParty.equals(contact.getNumber())
					|| remoteParty.equals(contact.getDisplayNumber()))) {
				remoteContactInfos.remove(i);
			}
		}
	}

	public Contact getLastConferenceContact() {
		return lastConferenceContact;
	}

	public void setPaiName(String paiName) {
		this.paiName = paiName;
	}

	public void setPaiNumber(String paiNumber) {
		this.paiNumber = paiNumber;
	}

	/**
	 * Rebuilds the name and number shown for the call: the contact's name (or first and last name), else the caller's
	 * asserted name, else the number; a conference lists the names of all its parties.
	 */
	public void updateDisplayInformation() {
		if (remoteContactInfos.size() > 1) {
			StringBuilder names = new StringBuilder();
			for (Contact contact : remoteContactInfos) {
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(nameOf(contact, null));
			}
			displayName = names.toString();
		} else {
			displayName = nameOf(callContactInfo, paiName);
		}
		String number = callContactInfo.getNumber();
		displayNumber = !TextUtils.isEmpty(number) ? number : (paiNumber != null ? paiNumber : "");
	}

	private String nameOf(Contact contact, String assertedName) {
		// The name, else the first and last name that a directory lookup gives.
		String name = ContactNames.getDirectoryContactName(contact);
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		if (!TextUtils.isEmpty(assertedName)) {
			return assertedName;
		}
		String number = contact.getNumber();
		return !TextUtils.isEmpty(number) ? number : (paiNumber != null ? paiNumber : "");
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public String getOriginalDialedNumber() {
		return originalDialedNumber;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}

	public Date getStartTime() {
		return startTime;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public boolean isFAC() {
		return fac;
	}

	public boolean isTestCall() {
		return testCall;
	}

	public boolean hasWaitingDTMFs() {
		return waitingDTMFs != null && !waitingDTMFs.isEmpty();
	}

	public ArrayList<String> getWaitingDTMFs() {
		return waitingDTMFs;
	}

	/** Sends DTMF digits on this call. */
	public void sendDigit(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			CallController.getInstance().getVoipManager().sendDtmf(id, digits.charAt(i));
		}
	}

	/* Established, early media, handover. */

	public void startCall() {
		state = STATE_ESTABLISHED;
		earlyMedia = false;
		if (startTime == null) {
			startTime = new Date();
		}
	}

	public boolean isAccepted() {
		return state == STATE_ESTABLISHED;
	}

	public void startEarlyMedia() {
		earlyMedia = true;
	}

	public boolean isEarlyMedia() {
		return earlyMedia;
	}

	public boolean isAcceptedOrEarlyMedia() {
		return isAccepted() || earlyMedia;
	}

	public void startHandover() {
		handover = true;
	}

	public boolean isAcceptedOrHandover() {
		return isAccepted() || handover;
	}

	/* Ending. */

	public void terminateCall() {
		terminated = true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void completeElsewhere() {
		completedElsewhere = true;
		terminated = true;
	}

	public boolean isCompletedElsewhere() {
		return completedElsewhere;
	}

	/* Mute and hold. */

	public void muteCall() {
		muted = true;
	}

	public void unmuteCall() {
		muted = false;
	}

	public boolean isMuted() {
		return muted;
	}

	public void holdCall() {
		onHold = true;
	}

	public void remoteHoldCall() {
		remoteHold = true;
	}

	/** Clears both the local and the remote hold. */
	public void resumeCall() {
		onHold = false;
		remoteHold = false;
	}

	public boolean isOnHold() {
		return onHold;
	}

	public boolean isRemoteHold() {
		return remoteHold;
	}

	/* Transfer: a talk-first (consultation) call keeps the id of the call it will be joined to. */

	public boolean isTransferTalkFirst() {
		return transferTalkFirstId != -1;
	}

	public int getTransferTalkFirstId() {
		return transferTalkFirstId;
	}

	public void transferCompleted() {
		transferTalkFirstId = -1;
	}

	public void transformToNormalCall() {
		transferTalkFirstId = -1;
	}

	/* Conference: the current call asks for a conference, which replaces it under a new id. */

	public void initConference() {
		pendingConference = true;
	}

	public void initConferenceFailed() {
		pendingConference = false;
	}

	public void startConference(int conferenceCallId) {
		id = conferenceCallId;
		conference = true;
		pendingConference = false;
	}

	public boolean isConference() {
		return conference;
	}

	public boolean isPendingConference() {
		return pendingConference;
	}

	public void setPendingParticipant() {
		pendingParticipant = true;
	}

	public void resetPendingParticipant() {
		pendingParticipant = false;
	}

	public boolean isPendingParticipant() {
		return pendingParticipant;
	}
}
