package com.belrito.android.xsilibrary;

import java.util.HashMap;

/**
 * The XSI services the client knows by code: each code's name in the user's service list and
 * its resource under the user's services URL, which is also the root element of its settings.
 */
public final class ServiceCodes {
	private static final HashMap<String, Integer> CODES_BY_NAME = new HashMap<String, Integer>();
	private static final HashMap<Integer, String> PATHS = new HashMap<Integer, String>();

	static {
		add(200, "Do Not Disturb", "DoNotDisturb");
		add(201, "Call Forwarding Always", "CallForwardingAlways");
		add(202, "Call Forwarding No Answer", "CallForwardingNoAnswer");
		add(203, "Call Forwarding Busy", "CallForwardingBusy");
		add(204, "Call Forwarding Not Reachable", "CallForwardingNotReachable");
		add(205, "Remote Office", "RemoteOffice");
		add(206, "Calling Line ID Delivery Blocking", "CallingLineIDDeliveryBlocking");
		add(207, "BroadWorks Anywhere", "BroadWorksAnywhere");
		add(208, "BroadWorks Mobility", "BroadWorksMobility");
		add(211, "Simultaneous Ring Personal", "SimultaneousRingPersonal");
		add(212, "Call Waiting", "CallWaiting");
		add(214, "Voice Messaging User", "VoiceMessaging");
		add(215, "Third-Party Voice Mail Support", "ThirdPartyVoiceMailSupport");
		add(219, "Call Recording", "CallRecording");
		add(222, "Personal Assistant", "PersonalAssistant");
	}

	private ServiceCodes() {
	}

	private static void add(int code, String name, String path) {
		CODES_BY_NAME.put(name, code);
		PATHS.put(code, path);
	}

	/**
	 * The code of a service named in the user's service list, or null for a service the client
	 * does not use.
	 */
	public static Integer getServiceCode(String serviceName) {
		return CODES_BY_NAME.get(serviceName);
	}

	public static String getServicePath(int code) {
		return PATHS.get(code);
	}

	/**
	 * The root element of the service's settings document: the same name as its resource.
	 */
	public static String getServiceName(int code) {
		return PATHS.get(code);
	}
}
