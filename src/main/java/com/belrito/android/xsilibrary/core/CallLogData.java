package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The call history: every record, and the placed (type 32), received (64) and missed (128) ones
 * apart, each list newest first once parsing is finished. Records without a time (the enhanced
 * logs carry start times instead) keep the server's order, after those with one.
 */
public class CallLogData {
	private static final Comparator<CallRecord> NEWEST_FIRST = new Comparator<CallRecord>() {
		@Override
		public int compare(CallRecord a, CallRecord b) {
			if (a.getTime() == null || b.getTime() == null) {
				return a.getTime() == null ? (b.getTime() == null ? 0 : 1) : -1;
			}
			return b.getTime().compareTo(a.getTime());
		}
	};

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
		Collections.sort(allCalls, NEWEST_FIRST);
		Collections.sort(placedCalls, NEWEST_FIRST);
		Collections.sort(receivedCalls, NEWEST_FIRST);
		Collections.sort(missedCalls, NEWEST_FIRST);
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
