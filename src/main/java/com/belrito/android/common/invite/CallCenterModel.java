package com.belrito.android.common.invite;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallCenterAgent;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.UnavailableCodes;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The call center agent as the call center screen shows it: the queues the agent can join, the
 * agent's ACD state ("Available", "Unavailable" with a code, "Wrap-Up", "Sign-In", "Sign-Out") and
 * the unavailable codes. Loaded from and saved to XSI (both block). With only a basic call center
 * licence the agent joins and leaves queues and has no ACD state.
 */
public final class CallCenterModel {
	private static final String TAG = Logger.getTag(CallCenterModel.class);
	private static final CallCenterModel instance = new CallCenterModel();

	private CallCenterData data;

	private CallCenterModel() {
	}

	public static CallCenterModel getInstance() {
		return instance;
	}

	public static boolean isQueueOnly() {
		return "Call Center - Basic".equalsIgnoreCase(LicenseManager.getInstance().getLicenseString());
	}

	public synchronized boolean loadQueues() {
		try {
			XsiClient xsi = CallController.getInstance().getXsiRequestManager();
			data = xsi.getCallCenterData(xsi.getUserProfile(), isQueueOnly());
			return data != null;
		} catch (XsiException e) {
			Logger.logException(TAG, "Cannot load call center", e);
			return false;
		}
	}

	public synchronized boolean updateStatus() {
		if (data == null) {
			return false;
		}
		try {
			CallController.getInstance().getXsiRequestManager().setCallCenterData(data);
			return true;
		} catch (XsiException e) {
			Logger.logException(TAG, "Cannot update call center", e);
			return false;
		}
	}

	public synchronized void release() {
		data = null;
	}

	public synchronized ArrayList<CallCenterAgent> getQueues() {
		ArrayList<CallCenterAgent> queues = data != null ? data.getQueues() : null;
		return queues != null ? queues : new ArrayList<CallCenterAgent>();
	}

	/** Joins the queue at the position, or leaves it when already joined. */
	public synchronized void selectQueue(int position) {
		CallCenterAgent queue = getQueues().get(position);
		queue.setAvailable(!queue.isLoggedIn());
	}

	public synchronized String getStatus() {
		return data != null ? data.getAgentAcdState() : null;
	}

	public synchronized void setStatus(String status) {
		if (data != null) {
			data.setAgentAcdState(status);
		}
	}

	public synchronized String getUnavailableCode() {
		return data != null ? data.getAgentUnavailableCode() : null;
	}

	public synchronized void setUnavailableCode(String code) {
		if (data != null) {
			data.setAgentUnavailableCode(code);
		}
	}

	private UnavailableCodes unavailableCodes() {
		return data != null ? data.getUnavailableCodes() : null;
	}

	/** Going unavailable asks for a code when the codes are enabled. */
	public synchronized boolean requiresUnavailableCode() {
		UnavailableCodes codes = unavailableCodes();
		return codes != null && codes.isEnabled();
	}

	/** A code must be picked (no "None") when codes are forced. */
	public synchronized boolean isNoneOptionHidden() {
		UnavailableCodes codes = unavailableCodes();
		return codes != null && codes.isForced();
	}

	public synchronized ArrayList<String> getUnavailableCodeIds() {
		UnavailableCodes codes = unavailableCodes();
		return codes != null ? codes.getCodes() : null;
	}

	public synchronized HashMap<String, String> getUnavailableCodeNames() {
		UnavailableCodes codes = unavailableCodes();
		return codes != null ? codes.getDescriptions() : new HashMap<String, String>();
	}
}
