package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The call history: every record, and the placed (type 32), received (64) and missed (128) ones
 * apart, each list in CallRecord order once parsing is finished.
 */
public class CallLogData {
	private final ArrayList<CallRecord> allCalls = new ArrayList<CallRecord>();
	private final ArrayList<CallRecord> placedCalls = new ArrayList<CallRecord>();
	private final ArrayList<CallRecord> receivedCalls = new ArrayList<CallRecord>();
	private final ArrayList<CallRecord> missedCalls = new ArrayList<CallRecord>();

	public void addCallRecord(CallRecord record) {
		allCalls.add(record);
		if (record.isOutgoing()) {
			placedCalls.add(record);
		} else if (record.isIncoming()) {
			receivedCalls.add(record);
		} else if (record.isMissed()) {
			missedCalls.add(record);
		}
	}

	public void finishParsing() {
		Collections.sort(allCalls);
		Collections.sort(placedCalls);
		Collections.sort(receivedCalls);
		Collections.sort(missedCalls);
	}

	public ArrayList<CallRecord> getAllCalls() {
		return allCalls;
	}

	public ArrayList<CallRecord> getPlacedCalls() {
		return placedCalls;
	}

	public ArrayList<CallRecord> getReceivedCalls() {
		return receivedCalls;
	}

	public ArrayList<CallRecord> getMissedCalls() {
		return missedCalls;
	}
}
