/*
 * Wraps a remote call-settings, directory, conference and calling service behind one client
 * object. Almost every instance method checks credentials, builds a URL with urlBuilder, sends it
 * through httpClient with the stored username, password, useSession flag and an API version
 * string, then parses the Reader with XsiResponseParser; write methods pass the Reader to
 * verifyResponse instead. The credentials and the normalized server URL are fixed at construction,
 * while versionTracker changes when getXsiVersion or setXsiVersion runs and then picks the version
 * for device, profile and directory requests. Contact searches run as ContactSearchTask instances
 * on one Timer, where each new search cancels the previous one and cached searches share
 * globalContacts under a lock. Static helpers fetch authentication and SSO data before a client
 * exists, each with its own HttpRetriever.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.belrito.android.xsilibrary.conference.BridgeData;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.android.xsilibrary.directory.SearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallCenterAgent;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallRecord;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallStartData;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.ServiceInfoData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VoiceMailData;
import com.belrito.android.xsilibrary.parser.XsiResponseParser;
import com.belrito.android.xsilibrary.sso.IdentityProvider;
import com.belrito.android.xsilibrary.sso.LongLiveToken;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.crypto.StorageCipher;
import com.belrito.android.xsilibrary.request.RequestBuilder;
import com.belrito.android.xsilibrary.url.ApiVersionSelector;
import com.belrito.android.xsilibrary.url.AuthenticateInfo;
import com.belrito.android.xsilibrary.url.HttpRetriever;
import com.belrito.android.xsilibrary.url.XsiUrlBuilder;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XsiClient {

	private static final String TAG = XsiClient.class.getSimpleName();

	/**
	 * Accepts strings made only of digits, hyphens, parentheses, dots, spaces and plus signs; the
	 * star quantifier also accepts the empty string. For example "(01) 234-5678" matches and "Lee"
	 * does not, and a match switches a search to number mode.
	 */
	private static final Pattern phoneNumberPattern = Pattern.compile("^[0-9-(). \\+]*$");

	/**
	 * One retriever per client, built with the config's secure flag and connection listener;
	 * logout releases its managers.
	 */
	private HttpRetriever httpClient;
	/**
	 * Used only by fetchContactPages; every other parse goes through the parser's static methods.
	 */
	private XsiResponseParser xsiParser;
	private RequestBuilder requestBuilder;
	private XsiUrlBuilder urlBuilder;
	/**
	 * Holds the API versions used for device, profile and directory requests; it changes only
	 * through getXsiVersion and setXsiVersion.
	 */
	private ApiVersionSelector versionTracker;
	private Context context;
	/**
	 * The username and password are sent with every request and must both be non-empty for
	 * checkCredentials to pass.
	 */
	private String username;
	private String password;
	/**
	 * Normalized in the constructor to carry a scheme and no trailing slash, or null when the
	 * config had none.
	 */
	private String xsiUrl;
	private String clientId;
	private int userType;
	/**
	 * True for every user type except -1, and passed to every request this instance makes.
	 */
	private boolean useSession;
	
	public XsiClient(Context ctx, XsiConfig config, ConnectionListener listener, final String userAgent) {

		context = ctx;
		versionTracker = new ApiVersionSelector();
		httpClient = new HttpRetriever(userAgent, config.isSecureConnection(), listener);

		username = config.getUsername();
		password = config.getPassword();
		userType = config.getUserType();
		useSession = userType != -1;
		String host = config.getXsiUrl();
		if (host != null) {
			if (!host.contains("://")) {
				host = "https://" + host;
			}
			if (host.endsWith("/")) {
				host = host.substring(0, host.length() - 1);
			}
		}
		xsiUrl = host;
		clientId = config.getClientId();
		xsiParser = new XsiResponseParser();
		requestBuilder = new RequestBuilder();
		urlBuilder = new XsiUrlBuilder(context, username, xsiUrl, clientId);
	}

	/**
	 * java.util.Timer runs its tasks one at a time on a single background thread, so searches
	 * never overlap on this timer.
	 */
	private Timer timer = new Timer();
	/**
	 * The most recently scheduled search; scheduleSearch cancels it before replacing it.
	 */
	private ContactSearchTask searchTask;
	/**
	 * The full directory, loaded by the first cached search that succeeds; later cached searches
	 * on this client filter it locally instead of asking the server.
	 */
	private ArrayList<Contact> globalContacts;

	/**
	 * Guards the check-and-load of globalContacts so that only one task loads the full directory.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Sends the logout request and then releases the retriever's managers. A failed logout request
	 * is only logged, so the release still happens.
	 */
	public final void logout() {
		
		Thread jLogoutThread = new Thread("jlogoutThread") {

		    public final void run() {
		        super.run();
		    };
		};
		jLogoutThread.start();

		if(httpClient != null) {
			try {
				requestLogout();
			} catch (XsiException e) {
				Logger.logException(TAG, "error while JLogout", e);
			}
			// Runs after the logout request whether that request returned or threw.
			httpClient.releaseManagers();
		}
	}

	/**
	 * Passes the network-unavailable signal to the retriever.
	 */
	public final void stopKeepAlive() {
		if(httpClient != null)
		{
			httpClient.onNetworkUnavailable();
		}
	}

	/**
	 * Passes the network-available signal to the retriever.
	 */
	public final void startKeepAlive() {
		if(httpClient != null) {
			httpClient.onNetworkAvailable();
		}
	}

	public final String getUsername() {
		return username;
	}

	public final String getPassword() {
		return password;
	}

	public final int getUserType() {
		return userType;
	}

	public final String getXsiUrl() {
		return xsiUrl;
	}

	public final String getClientId() {
		return clientId;
	}
	
	/**
	 * POSTs with no body and the fixed version "20.0", then returns the party number parsed from
	 * the response.
	 */
	public final String makeCallRequest(String callingPartyNumber, String calledPartyNumber) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getImrnUrl(callingPartyNumber, calledPartyNumber);
		Reader reader = httpClient.postReader(url, username, password, useSession, null, "20.0");
		return XsiResponseParser.parseCallPartyNumber(reader);
	}

	/**
	 * The plain case of requestCallbackWithOptions: no conference, no PIN and isUVS false.
	 */
	public final CallStartData requestCallback(String calledPartyNumber) throws XsiException {
		return requestCallbackWithOptions(calledPartyNumber, null, null, false);
	}

	/**
	 * Reads mobility settings first to decide whether the new-call URL allows a callback. The
	 * callback is allowed only when mobility is active and its phones-to-ring value is "Both" or
	 * "Mobile", in any letter case. For example "mobile" allows it and any other value does not.
	 * Failure to read mobility data is logged and leaves the flag false, so the call is still
	 * placed, and the explicit credential check that follows raises the error when credentials are
	 * missing.
	 */
	public final CallStartData requestCallbackWithOptions(String calledPartyNumber,
	                                                      String conferenceId, String pin, boolean isUVS)
			throws XsiException {

		boolean callbackAllowed = false;
		try {
			MobilityData mobilityData = getMobilityData(true);
			if (mobilityData.isActive()) {
				String type = mobilityData.getPhonesToRing();
				if ("Both".equalsIgnoreCase(type) || "Mobile".equalsIgnoreCase(type)) {
					callbackAllowed = true;
				}
			}
		} catch (XsiException e) {
			Logger.logException(TAG, "error in startNewCallbackServiceRequest", e);
		}

		checkCredentials();

		String url = urlBuilder.getNewCallUrl(calledPartyNumber, conferenceId, pin,
		                                    callbackAllowed, isUVS);
		Reader reader = httpClient.postReader(url, username, password,
		                                   useSession, null, "20.0");
		// Any parse or HTTP failure reaches the caller; only the mobility lookup above is
		// tolerated.
		CallStartData data = XsiResponseParser.parseCallStart(reader);
		return data;
	}

	public final ArrayList<AccessDevice> getDevices() throws XsiException {

		checkCredentials();

		// The version comes from versionTracker, so the request can differ before and after the
		// server version is known.
		String url = urlBuilder.getDeviceUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, versionTracker.getDeviceVersion());
		ArrayList<AccessDevice> data = XsiResponseParser.parseAccessDevices(reader);
		return data;
	}

	public final String getDeviceProperty(String deviceId, String deviceLevel) throws XsiException {

		checkCredentials();

		// POSTs with no body to the device token URL and returns the token string the parser
		// extracts.
		String url = urlBuilder.getDeviceTokenUrl(deviceId, deviceLevel);
		Reader reader = httpClient.postReader(url, username, password, useSession,
		                                   null, versionTracker.getDeviceVersion());
		String data = XsiResponseParser.parseDeviceToken(reader);
		return data;
	}

	/**
	 * Starts right away in cached mode, filtering the locally held full directory.
	 */
	public final void searchContacts(String keyword,
	                                 SearchListener listener,
	                                 List<DirectoryType> directorySources) {
		scheduleSearch(keyword, listener, 0, directorySources, true);
	}

	/**
	 * Waits for the delay and then queries the server for this keyword. Because each new search
	 * cancels the pending one, rapid calls such as one per keystroke send only the last request.
	 */
	public final void searchContactsWithDelay(String keyword,
	                                          SearchListener listener,
	                                          long delay,
	                                          List<DirectoryType> directorySources) {
		scheduleSearch(keyword, listener, delay, directorySources, false);
	}

	/**
	 * Cancels the previous task in two ways. TimerTask.cancel stops it if it has not started,
	 * cancelSearch sets its flag so a running task stops between pages and skips its callbacks,
	 * and purge removes cancelled tasks from the timer queue.
	 */
	private void scheduleSearch(String keyword,
	                            SearchListener listener,
	                            long delay,
	                            List<DirectoryType> directorySources,
	                            boolean useCache) {

		if (searchTask != null) {
			searchTask.cancel();
			searchTask.cancelSearch();
			timer.purge();
		}

		// Null or empty keywords never count as number searches; otherwise the pattern decides.
		// For example "234-56" is a number search and "Ann" is not.
		boolean searchPattern = TextUtils.isEmpty(keyword) ? false :
				phoneNumberPattern.matcher(keyword).matches();

		searchTask = new ContactSearchTask(keyword, searchPattern, listener,
		                                   directorySources, useCache);
		// A delay of 0 runs the task as soon as the timer thread is free.
		timer.schedule(searchTask, delay);
	}

	/**
	 * Tries the directories in the given order and returns at the first one that gives an
	 * unambiguous answer. A single result is returned as it stands. With several results, only
	 * contacts whose number, extension or mobile equals the input exactly are kept, and exactly
	 * one must remain. For example three hits with two exact matches give no answer, and the next
	 * directory is tried. An empty source list or no unambiguous match returns null.
	 */
	public final ArrayList<Contact> findContact(String number,
	                                      List<DirectoryType> directorySources) throws XsiException {

		checkCredentials();

		for (DirectoryType directory : directorySources) {

			StringBuilder url = urlBuilder.getDirectoryUrl(number, directory);
			Reader reader = httpClient.getReaderWithAuth(url.toString(), username, password,
			                                           useSession, versionTracker.getEnterpriseDirectoryVersion(directory));
			ArrayList<Contact> data = new ArrayList<Contact>();
			// Fills data in place; the parser's return value is not used here.
			XsiResponseParser.parseSubDirectoryTotal(reader, data, directory);

			if (data.size() == 1) {
				return data;
			} else if (data.size() > 1) {

				ArrayList<Contact> exactContactsData = new ArrayList<Contact>();
				for (Contact userData : data) {
					if (number.equals(userData.getNumber())
							|| number.equals(userData.getExtension())
							|| number.equals(userData.getMobile())) {
						exactContactsData.add(userData);
					}
				}

				if (exactContactsData.size() == 1) {
					return exactContactsData;
				}
			}
		}

		return null;
	}

	/**
	 * Uses the first active bridge in server order and throws NoActiveMeetMeBridgeException when
	 * none is active. The result is null when no room title on that bridge contains the text.
	 */
	public final ConferenceRoomData findRoomOnActiveBridge(String room) throws XsiException {

		checkCredentials();

		ArrayList<BridgeData> bridges = getMeetMeBridges();
		BridgeData bridgeData = null;
		for (BridgeData data : bridges) {
			if (data.isActive()) {
				bridgeData = data;
				break;
			}
		}

		if (bridgeData == null) {
			throw new NoActiveMeetMeBridgeException();
		}

		return searchRoomOnBridge(bridgeData, room);
	}

	/**
	 * Prefers the bridge whose id equals the argument, but only while it is active; otherwise it
	 * falls back to the first active bridge. It throws only when no bridge at all is active. The
	 * bridge argument must be non-null because equals is called on it.
	 */
	public final ConferenceRoomData findRoomOnBridge(String room, String bridge) throws XsiException {

		checkCredentials();

		ArrayList<BridgeData> bridges = getMeetMeBridges();
		BridgeData bridgeData = null;
		for (BridgeData data : bridges) {
			if (bridge.equals(data.getId()) && data.isActive()) {
				bridgeData = data;
				break;
			}
		}

		if (bridgeData == null) {
			for (BridgeData data : bridges) {
				if (data.isActive()) {
					bridgeData = data;
					break;
				}
			}
			if (bridgeData == null) {
				throw new NoActiveMeetMeBridgeException();
			}
		}

		return searchRoomOnBridge(bridgeData, room);
	}

	/**
	 * Lists the conference bridges; the find and create methods all start from this list.
	 */
	public final ArrayList<BridgeData> getMeetMeBridges() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getMeetMeConferenceUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession,
		                                           "20.0");
		ArrayList<BridgeData> data = XsiResponseParser.parseConferenceBridges(reader);
		return data;
	}

	/**
	 * Takes the first room in the parsed list whose non-null title contains the text, using a
	 * case-sensitive substring match. For example "Team" matches "Team Sync" but not "team sync".
	 * The matching room then gets a second request that adds its PINs to the same object. Rooms
	 * without a title are skipped, and null means nothing matched.
	 */
	private ConferenceRoomData searchRoomOnBridge(BridgeData bridgeData, String room)
			throws XsiException {

		checkCredentials();

		checkCredentials();

		String url = urlBuilder.getBridgeUrl(bridgeData);
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		ArrayList<ConferenceRoomData> roomData = XsiResponseParser.parseConferenceRooms(reader, bridgeData);

		for (ConferenceRoomData data : roomData) {
			String conferenceName = data.getTitle();
			if (conferenceName != null) {
				if (conferenceName.contains(room)) {
					url = urlBuilder.getRoomUrl(data);
					reader = httpClient.getReaderWithAuth(url, username, password,
					                                    useSession, "20.0");
					XsiResponseParser.parseConferencePins(reader, data);
					return data;
				}
			}
		}

		return null;
	}

	/**
	 * Unlike findRoomOnBridge there is no fallback: the named bridge must exist and be active, or
	 * NoActiveMeetMeBridgeException is thrown.
	 */
	public final ConferenceRoomData createRoomOnBridge(String room, String bridge)
			throws XsiException {

		checkCredentials();

		ArrayList<BridgeData> bridges = getMeetMeBridges();
		BridgeData bridgeData = null;
		for (BridgeData data : bridges) {
			if (bridge.equals(data.getId()) && data.isActive()) {
				bridgeData = data;
				break;
			}
		}

		if (bridgeData == null) {
			throw new NoActiveMeetMeBridgeException();
		}

		return createRoom(room, bridgeData);
	}

	/**
	 * Creates the room on the first active bridge in server order.
	 */
	public final ConferenceRoomData createRoomOnActiveBridge(String room) throws XsiException {

		checkCredentials();

		ArrayList<BridgeData> bridges = getMeetMeBridges();
		BridgeData bridgeData = null;
		for (BridgeData data : bridges) {
			if (data.isActive()) {
				bridgeData = data;
				break;
			}
		}

		if (bridgeData == null) {
			throw new NoActiveMeetMeBridgeException();
		}

		return createRoom(room, bridgeData);
	}

	/**
	 * Does not check credentials itself; both callers do that before calling. The start time uses
	 * a 24-hour year-month-day 'T' hour:minute:second pattern in the device's default time zone
	 * with no offset. The same string is handed to the parser so that the returned room carries
	 * the time that was sent.
	 */
	private ConferenceRoomData createRoom(String name, BridgeData bridge)
			throws XsiException {

		String url = urlBuilder.getBridgeConferenceUrl(bridge);
		String startTime = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		String body = requestBuilder.buildRoomBody(name, startTime);
		Reader reader = httpClient.postReader(url, username, password,
		                                   useSession, body, "20.0");

		ConferenceRoomData roomData = XsiResponseParser.parseReservationlessRoom(
				name, bridge, reader, startTime);
		return roomData;
	}

	/**
	 * PUTs the current local time, in the same pattern createRoom uses, as the room's new start
	 * time.
	 */
	public final void refreshRoom(ConferenceRoomData roomData) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getRoomUrl(roomData);
		String refreshTime = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		String body = requestBuilder.buildRoomRefreshBody(refreshTime);

		verifyResponse(httpClient.putReader(url, username, password,
		                                   useSession, body, "20.0"));

		// Runs only after verifyResponse passes, so a failed refresh leaves roomData's start time
		// unchanged.
		roomData.setStartTime(refreshTime);
	}

	/**
	 * Looks up one identifier in the enterprise directory; the result list can be empty but is
	 * never null.
	 */
	public final ArrayList<Contact> searchEnterpriseDirectory(String identifier) throws XsiException {

		checkCredentials();

		StringBuilder url = urlBuilder.getEnterpriseImpIdUrl(identifier);
		Reader reader = httpClient.getReaderWithAuth(url.toString(), username, password,
		                                           useSession, versionTracker.getEnterpriseDirectoryVersion(DirectoryType.ENTERPRISE));
		ArrayList<Contact> data = new ArrayList<Contact>();
		XsiResponseParser.parseDirectoryTotal(reader, data);
		return data;
	}

	/**
	 * Same flow as searchEnterpriseDirectory, with an email-based URL.
	 */
	public final ArrayList<Contact> searchDirectoryByEmail(String email) throws XsiException {

		checkCredentials();

		StringBuilder url = urlBuilder.getEnterpriseEmailUrl(email);
		Reader reader = httpClient.getReaderWithAuth(url.toString(), username, password,
		                                           useSession, versionTracker.getEnterpriseDirectoryVersion(DirectoryType.ENTERPRISE));
		ArrayList<Contact> data = new ArrayList<Contact>();
		XsiResponseParser.parseDirectoryTotal(reader, data);
		return data;
	}

	/**
	 * Maps an id to the first contact found for it; ids that found nothing are stored with a null
	 * value.
	 */
	private HashMap<String, Contact> bridgeCache = new HashMap<String, Contact>();

	/**
	 * A null or empty id sends no request and skips the credential check, so it returns null.
	 * Otherwise the first contact of the enterprise-user lookup is cached and returned. This is a
	 * plain HashMap, so concurrent callers are not coordinated.
	 */
	public final Contact getBridgeById(String id) throws XsiException {

		if (bridgeCache.get(id) == null) {

			ArrayList<Contact> data = null;

			if (!TextUtils.isEmpty(id)) {

				checkCredentials();

				StringBuilder url = urlBuilder.getEnterpriseUserUrl(id);
				Reader reader = httpClient.getReaderWithAuth(url.toString(), username, password,
				                                           useSession, "20.0");

				data = new ArrayList<Contact>();
				XsiResponseParser.parseDirectoryTotal(reader, data);
			}

			if (data != null && !data.isEmpty()) {
				Contact contact = data.get(0);
				bridgeCache.put(id, contact);
				return contact;
			}

			bridgeCache.put(id, null);
			return null;
		} else {
			return bridgeCache.get(id);
		}
	}

	/**
	 * Queries the remote office, mobility and anywhere services. Each query's XsiException is
	 * swallowed, so a failure leaves that part of the result at its default instead of failing the
	 * whole call. bAboveR20 only selects the mobility request version.
	 */
	public final ServiceInfoData getServiceInfo(CallSettingsData callSettingsData, boolean bAboveR20) {

		ServiceInfoData serviceInfoData = new ServiceInfoData();

		// Each service is only queried when it is assigned to the user.
		boolean remoteOfficeEnabled = false;
		if (callSettingsData.isFeatureProvisioned(205)) {
			try {
				checkCredentials();
				String url = urlBuilder.getRemoteOfficeUrl();
				Reader reader = httpClient.getReaderWithAuth(url, username, password,
				                                           useSession, "20.0");
				remoteOfficeEnabled = XsiResponseParser.parseRemoteOfficeEnabled(reader);
			} catch (XsiException e) {
			}
		}
		// Set to false when the service is not provisioned or its request failed.
		serviceInfoData.setRemoteOfficeEnabled(remoteOfficeEnabled);

		if (callSettingsData.isFeatureProvisioned(208)) {
			try {
				MobilityData serviceData = null;
				serviceData = getMobilityData(bAboveR20);
				// A null mobility result leaves the result's mobility data unset.
				if (serviceData != null) {
					serviceInfoData.setMobilityData(serviceData);
				}
			} catch (XsiException e1) {
			}
		}

		if (callSettingsData.isFeatureProvisioned(207)) {
			try {
				AnywhereData bwAnywhereData = getAnywhereData();
				serviceInfoData.setAnywhereData(bwAnywhereData);
			} catch (XsiException e) {
			}
		}

		return serviceInfoData;
	}

	public final SimRingData getRoutingSettings() throws XsiException {

		checkCredentials();

		// Reads the simultaneous-ring settings.
		String url = urlBuilder.getSimultaneousRingUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		SimRingData data = XsiResponseParser.parseSimRing(reader);
		return data;
	}

	public final VoiceMailData getVoiceMailSettings() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getVoiceMessagingUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession, "20.0");
		VoiceMailData data = XsiResponseParser.parseVoiceMail(reader);
		return data;
	}

	/**
	 * Returns the pending voice-message map with an added "user" entry holding the username, which
	 * replaces any "user" value the parser produced.
	 */
	public final HashMap<String, String> getUserInfo() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getMessageSummaryUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession, "20.0");
		HashMap<String, String> data = XsiResponseParser.parsePendingVoiceMessages(reader);
		data.put("user", username);
		return data;
	}

	/**
	 * Returns whether call waiting is enabled, read from the call-waiting URL.
	 */
	public final boolean getFeatureStatus() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getCallWaitingUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession, "20.0");
		boolean data = XsiResponseParser.parseCallWaitingEnabled(reader);
		return data;
	}

	/**
	 * After the main list is read, each location is fetched again by its phone number and its
	 * fields are overwritten with the server's values. That costs one request plus one per
	 * location, so three locations mean four requests. A failure on any location aborts the whole
	 * call.
	 */
	public final AnywhereData getAnywhereData() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getBroadWorksAnywhereUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		AnywhereData data = XsiResponseParser.parseBroadWorksAnywhere(reader);

		if (data != null) {
			for (AnywhereLocation location : data.getLocations()) {
				AnywhereLocation serverLocation = getLocation(location.getPhoneNumber());
				location.setActive(serverLocation.isActive());
				location.setAnswerConfirmationRequired(serverLocation.isAnswerConfirmation());
				location.setCallControl(serverLocation.isCallControl());
				location.setDescription(serverLocation.getDescription());
				location.setPhoneNumber(serverLocation.getPhoneNumber());
				location.setOutboundAlternateNumber(serverLocation.getOutboundAlternateNumber());
			}
		}
		return data;
	}

	public final CallSettingsData getCallSettings() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getUserUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		CallSettingsData data = XsiResponseParser.parseServices(reader);
		return data;
	}

	/**
	 * serviceType selects both the URL and how the parser reads the forwarding data.
	 */
	public final CallForwardData getServiceSettings(int serviceType) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getServiceUrl(serviceType);
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		CallForwardData data = XsiResponseParser.parseCallForwarding(reader, serviceType);
		return data;
	}

	/**
	 * locationId is placed in the URL path; getAnywhereData passes a location's phone number here.
	 */
	public final AnywhereLocation getLocation(String locationId) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getLocationUrl(locationId);
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		AnywhereLocation data = XsiResponseParser.parseAnywhereLocation(reader);
		return data;
	}

	/**
	 * Sends the location body built with false; updateLocations builds it with true and POSTs to
	 * the root URL instead of PUTting.
	 */
	public final void setLocation(String locationId, AnywhereLocation data)
			throws XsiException {

		checkCredentials();

		String url = urlBuilder.getLocationUrl(locationId);
		String body = requestBuilder.buildLocationBody(data, false);

		verifyResponse(httpClient.putReader(url, username, password,
		                                   useSession, body, "20.0"));
	}

	public final CallLogData getBasicCallLogs() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getBasicCallLogsUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		CallLogData data = XsiResponseParser.parseCallLogs(reader);
		return data;
	}

	/**
	 * Returns the retriever's boolean result for the DELETE on the basic call-log URL.
	 */
	public final boolean deleteBasicCallLogs() throws MissingCredentialsException,
			HttpXsiException, XsiRequestException {

		checkCredentials();

		String url = urlBuilder.getBasicCallLogsUrl();
		return httpClient.sendDelete(url, username, password,
		                           useSession, "20.0");
	}

	/**
	 * Deletes one record through a URL built from it.
	 */
	public final boolean deleteCallLog(CallRecord record)
			throws MissingCredentialsException, HttpXsiException, XsiRequestException {

		checkCredentials();

		String url = urlBuilder.getCallLogUrl(record);

		return httpClient.sendDelete(url, username, password,
		                           useSession, "20.0");
	}

	public final CallLogData getEnhancedCallLogs() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getEnhancedCallLogsUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		CallLogData data = XsiResponseParser.parseCallLogs(reader);
		return data;
	}

	/**
	 * logType chooses the call-log URL that is deleted.
	 */
	public final boolean deleteEnhancedCallLogs(int logType)
			throws MissingCredentialsException, HttpXsiException, XsiRequestException {

		checkCredentials();

		String url = urlBuilder.getCallLogUrlForType(logType);

		return httpClient.sendDelete(url, username, password,
		                           useSession, "20.0");
	}

	/**
	 * Sends DELETE requests for three log types in a fixed order.
	 */
	public final boolean deleteAllEnhancedCallLogs() throws MissingCredentialsException,
	HttpXsiException, XsiRequestException {

		checkCredentials();

		String url = urlBuilder.getCallLogUrlForType(64);
		boolean valid = httpClient.sendDelete(url, username, password,
		                                    useSession, "20.0");

		// Deletes stop at the first request that returns false, so between one and three requests
		// are sent.
		if (valid) {

			url = urlBuilder.getCallLogUrlForType(32);
			valid = httpClient.sendDelete(url, username, password, useSession,
			                            "20.0");
		}

		if (valid) {

			url = urlBuilder.getCallLogUrlForType(128);
			valid = httpClient.sendDelete(url, username, password, useSession,
			                            "20.0");
		}

		// True only when every request sent returned true. For example if the second delete
		// returns false, the third is never sent and false is returned.
		return valid;
	}

	/**
	 * POSTs a new location to the location root URL and checks the reply.
	 */
	public final void updateLocations(AnywhereLocation data) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getLocationRootUrl();
		String body = requestBuilder.buildLocationBody(data, true);
		verifyResponse(httpClient.postReader(url, username, password,
		                                  useSession, body, "20.0"));
	}

	/**
	 * DELETEs the location at the path built from id.
	 */
	public final boolean deleteLocation(String id) throws MissingCredentialsException,
	HttpXsiException, XsiRequestException {

		checkCredentials();

		String url = urlBuilder.getLocationPathUrl(id);

		return httpClient.sendDelete(url, username, password,
		                           useSession, "20.0");
	}

	/**
	 * The version string comes from the static selector for bAboveR20, and the parser is told this
	 * is not a single identity; getMobileIdentity uses the opposite flag.
	 */
	public final MobilityData getMobilityData(boolean bAboveR20) throws XsiException {

		checkCredentials();
		String url = urlBuilder.getBroadWorksMobilityUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession,
		                                           ApiVersionSelector.getVersionForAbove20(bAboveR20));
		MobilityData data = XsiResponseParser.parseMobilityData(reader, false);
		return data;
	}

	/**
	 * url is relative and is appended to the root URL; the request always uses version "21.0".
	 */
	public final MobilityData getMobileIdentity(String url) throws XsiException {

		checkCredentials();

		String mobilityUrl = urlBuilder.appendToRootUrl(url);
		Reader reader = httpClient.getReaderWithAuth(mobilityUrl, username, password,
		                                           useSession, "21.0");
		MobilityData data = XsiResponseParser.parseMobilityData(reader, true);
		return data;
	}

	public final void setAnywhereData(AnywhereData data) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getBroadWorksAnywhereUrl();
		String body = requestBuilder.buildAnywhereBody(data);

		Reader reader = httpClient.putReader(url, username, password, useSession, body,
		                                    "20.0");
		verifyResponse(reader);
	}

	/**
	 * bAboveR20 shapes both the body and the version, so it should match the value used to read
	 * the data.
	 */
	public final void setMobilityData(MobilityData data, boolean bAboveR20) throws XsiException {
		checkCredentials();
		String url = urlBuilder.getBroadWorksMobilityUrl();
		String body = requestBuilder.buildMobilityBody(data, bAboveR20);
		Reader reader = httpClient.putReader(url, username, password, useSession, body,
		                                    ApiVersionSelector.getVersionForAbove20(bAboveR20));
		verifyResponse(reader);
	}

	/**
	 * data must carry a mobile identity with a URL, because the target URL is taken from it.
	 */
	public final void updateMobilityIdentity(MobilityData data) throws XsiException {
		checkCredentials();
		String url = urlBuilder.appendToRootUrl(data.getMobileIdentity().getUrl());
		String body = requestBuilder.buildMobileIdentityBody(data);
		Reader reader = httpClient.putReader(url, username, password, useSession, body,
		                                    "21.0");
		verifyResponse(reader);
	}

	/**
	 * Uses the same URL as getMobilityData but the fixed version "21.0", and parses a list of
	 * identities.
	 */
	public final ArrayList<MobileIdentity> getMobileIdentities() throws XsiException {
		checkCredentials();
		String url = urlBuilder.getBroadWorksMobilityUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession, "21.0");
		ArrayList<MobileIdentity> identities = XsiResponseParser.parseMobileIdentities(reader);
		return identities;
	}

	/**
	 * url is appended to the base URL, not the root URL that getMobileIdentity uses.
	 */
	public final void setCallingLineIdEnabled(String url, boolean enabled) throws XsiException {
		checkCredentials();
		String urlBuilt = urlBuilder.appendToBaseUrl(url);
		String body = requestBuilder.buildCallingLineIdBody(enabled);
		Reader reader = httpClient.putReader(urlBuilt, username, password, useSession, body,
		                                    "21.0");
		verifyResponse(reader);
	}

	/**
	 * Same flow as setCallingLineIdEnabled, with an alerting body.
	 */
	public final void setAlertingEnabled(String url, boolean enabled) throws XsiException {
		checkCredentials();
		String urlBuilt = urlBuilder.appendToBaseUrl(url);
		String body = requestBuilder.buildAlertingBody(enabled);
		Reader reader = httpClient.putReader(urlBuilt, username, password, useSession, body,
		                                    "21.0");
		verifyResponse(reader);
	}

	/**
	 * PUTs the voice-mail settings and checks the reply.
	 */
	public final void setVoiceMailData(VoiceMailData data) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getVoiceMessagingUrl();
		String body = requestBuilder.buildVoiceMailBody(data);
		Reader reader = httpClient.putReader(url, username, password, useSession, body,
		                                    "20.0");
		verifyResponse(reader);
	}

	/**
	 * serviceTag chooses both the URL and how the body is built.
	 */
	public final void setServiceSettings(int serviceTag, CallForwardData data)
			throws XsiException {

		checkCredentials();

		String url = urlBuilder.getServiceUrl(serviceTag);
		String body = requestBuilder.buildServiceBody(serviceTag, data);
		Reader reader = httpClient.putReader(url, username, password, useSession,
		                                    body, "20.0");
		verifyResponse(reader);
	}

	/**
	 * PUTs the simultaneous-ring settings and checks the reply.
	 */
	public final void setRoutingSettings(SimRingData data) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getSimultaneousRingUrl();
		String body = requestBuilder.buildSimRingBody(data);
		Reader reader = httpClient.putReader(url, username, password,
		                                    useSession, body, "20.0");
		verifyResponse(reader);
	}

	/**
	 * Writes the call-waiting flag to the same URL getFeatureStatus reads.
	 */
	public final void setFeatureStatus(boolean enabled) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getCallWaitingUrl();
		String body = requestBuilder.buildCallWaitingBody(enabled);
		Reader reader = httpClient.putReader(url, username, password, useSession, body,
		                                    "20.0");
		verifyResponse(reader);
	}

	/**
	 * Reads the call-recording URL and returns the recording mode string the parser extracts.
	 */
	public final String getVersionInfo() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getCallRecordingUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		String data = XsiResponseParser.parseRecordingMode(reader);
		return data;
	}

	/**
	 * The version comes from versionTracker, like the device and directory requests.
	 */
	public final UserProfileData getUserProfile() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getProfileUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, versionTracker.getProfileVersion());
		UserProfileData data = XsiResponseParser.parseUserProfile(reader);
		return data;
	}

	/**
	 * Makes one request for the call-center data. Unless the licence is basic, it adds one more
	 * request for unavailable codes, whose URL is built from userProfile. Then it makes one
	 * request per queue to fill in that queue's service instance name. For example two queues
	 * without a basic licence mean four requests. Any failure throws, and no partial data is
	 * returned.
	 */
	public final CallCenterData getCallCenterData(UserProfileData userProfile,
	                                              boolean isBasicLicence) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getCallCenterUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		CallCenterData callCenterData = XsiResponseParser.parseCallCenter(reader);

		if (callCenterData != null) {

			if (!isBasicLicence) {

				checkCredentials();

				String unavailableCodesUrl = urlBuilder.getUnavailableCodesUrl(userProfile);
				reader = httpClient.getReaderWithAuth(unavailableCodesUrl, username, password,
				                                    useSession, "20.0");
				callCenterData.setUnavailableCodes(XsiResponseParser.parseCallCenterUnavailableCodes(reader));
			}

			ArrayList<CallCenterAgent> queues = callCenterData.getQueues();
			if (queues != null) {
				for (CallCenterAgent agent : queues) {

					String serviceId = agent.getServiceUserId();

					checkCredentials();

					String urlCenter = urlBuilder.getCallCenterProfileUrl(serviceId);
					reader = httpClient.getReaderWithAuth(urlCenter, username, password,
					                                    useSession, "20.0");
					agent.setServiceInstanceName(XsiResponseParser.parseServiceInstanceName(reader));
				}
			}
		}
		// Null when the parser found no call-center data; then no follow-up requests are made.
		return callCenterData;
	}

	/**
	 * PUTs the call-center body and checks the reply.
	 */
	public final void setCallCenterData(CallCenterData data) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getCallCenterUrl();
		String body = requestBuilder.buildCallCenterBody(data);
		Reader reader = httpClient.putReader(url, username, password,
		                                    useSession, body, "20.0");
		verifyResponse(reader);
	}

	/**
	 * Reads the personal-assistant settings.
	 */
	public final PersonalAssistantData getCallPreferences() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getPersonalAssistantUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "20.0");
		PersonalAssistantData data = XsiResponseParser.parsePersonalAssistant(reader);
		return data;
	}

	/**
	 * Writes the personal-assistant settings to the same URL and checks the reply.
	 */
	public final void setCallPreferences(PersonalAssistantData data) throws XsiException {

		checkCredentials();

		String url = urlBuilder.getPersonalAssistantUrl();
		String body = requestBuilder.buildPersonalAssistantBody(data);
		Reader reader = httpClient.putReader(url, username, password,
		                                    useSession, body, "20.0");
		verifyResponse(reader);
	}

	/**
	 * Reads the collaborate settings with the fixed version "21.0".
	 */
	public final CollaborateData getSessionSettings() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getCollaborateUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password,
		                                           useSession, "21.0");
		CollaborateData data = XsiResponseParser.parseCollaborateData(reader);
		return data;
	}

	/**
	 * Always asks with "20.0" because the server's versions are not known yet. The parsed versions
	 * are fed to versionTracker, so device, profile and directory requests use them from then on.
	 */
	public final ProtocolVersion getXsiVersion() throws XsiException {

		checkCredentials();

		String url = urlBuilder.getVersionsUrl();
		Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession, "20.0");
		ProtocolVersion data = XsiResponseParser.parseServerVersion(reader);

		versionTracker.updateFromProtocolVersion(data);

		return data;
	}

	/**
	 * Applies versions obtained earlier without a request; null is ignored and the current choices
	 * stay.
	 */
	public final void setXsiVersion(ProtocolVersion version) {
		if (version != null) {
			versionTracker.updateFromProtocolVersion(version);
		}
	}
	
	/**
	 * Uses only the given URL and credentials, not this client's, and skips checkCredentials.
	 */
	public final String authenticate(String serverUrl, String username, String password) throws XsiException {
		return httpClient.getStringWithCredentials(serverUrl, username, password);
	}

	/**
	 * Sends the device token to the given URL and returns the response text.
	 */
	public final String refreshToken(String serverUrl, String deviceToken) throws XsiException {
		return httpClient.getStringWithDeviceToken(serverUrl, deviceToken);
	}
	
	/**
	 * Requires a non-empty username, password and server URL. For example a null URL from the
	 * config, or an empty password, fails every checked request.
	 */
	private void checkCredentials() throws MissingCredentialsException {
		boolean valid = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) &&
		                !TextUtils.isEmpty(xsiUrl);
		if (!valid) {
			throw new MissingCredentialsException();
		}
	}

	/**
	 * A null Reader means no response and is reported as NetworkProblemException; otherwise the
	 * parser checks the body for an error reply.
	 */
	private static void verifyResponse(Reader reader) throws XsiException {

		if (reader != null) {
			XsiResponseParser.checkResponse(reader);
		} else {
			throw new NetworkProblemException();
		}
	}

	public static boolean isValidServerUrl(String xsiUrl)
	{
		if (TextUtils.isEmpty(xsiUrl))
		{
			return false;
		}
		else
		{
			if (!xsiUrl.contains("://")) {
				xsiUrl = "https://" + xsiUrl;
			}
			return HttpRetriever.isValidUrl(xsiUrl);
		}
	}

	/**
	 * Sends the logout URL with no credential check and discards the Reader.
	 */
	public final void requestLogout() throws XsiException
	{
		String url = urlBuilder.getLogoutUrl();
		httpClient.getReaderWithAuth(url, username, password, useSession, "20.0");
	}

	/**
	 * Applies the constructor's URL normalization, then requests the versions path, which is the
	 * resource path followed by "v2.0/versions". The retriever is always secure and has no
	 * listener. Its managers are released in finally, so they are freed even when the request
	 * throws.
	 */
	public static AuthenticateInfo fetchAuthenticationInfo(final Context context, String userAgent, String xsiUrl)
			throws XsiException {

		if (xsiUrl != null) {
			if (!xsiUrl.contains("://")) {
				xsiUrl = "https://" + xsiUrl;
			}
			if (xsiUrl.endsWith("/")) {
				xsiUrl = xsiUrl.substring(0, xsiUrl.length() - 1);
			}
		}

		String url = xsiUrl + context.getString(XsiResources.ConfigResources.default_actions_path)
			+ "v2.0/versions";
		HttpRetriever httpRetriever = new HttpRetriever(userAgent, true, null);
		AuthenticateInfo result;
		try {
			result = httpRetriever.getAuthInfo(url);
		} finally {
			httpRetriever.releaseManagers();
		}

		return result;
	}

	/**
	 * Requests the providers for ssoContext and expects a JSON object whose "providers" array
	 * holds name and url strings. Any read or JSON error is logged, and the providers added before
	 * it are still returned. For example if the second entry lacks "url", only the first is in the
	 * list. A null Reader gives an empty list.
	 */
	public static ArrayList<IdentityProvider> fetchSsoIdpList(String userAgent, String xsiUrl, String ssoContext)
			throws XsiException {

		if (xsiUrl != null) {
			if (!xsiUrl.contains("://")) {
				xsiUrl = "https://" + xsiUrl;
			}
			if (xsiUrl.endsWith("/")) {
				xsiUrl = xsiUrl.substring(0, xsiUrl.length() - 1);
			}
		}

		ArrayList<IdentityProvider> identityProviders = new ArrayList<IdentityProvider>();

		String url = xsiUrl + "/authService/providers/" + ssoContext;
		HttpRetriever httpRetriever = new HttpRetriever(userAgent, true, null);
		Reader reader;
		try {
			reader = httpRetriever.getReader(url);
		} finally {
			httpRetriever.releaseManagers();
		}

		if (reader != null) {

			try {
				// Reads in 100-character chunks until read returns 0 or -1.
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[100];
				int readCount;
				do {
					readCount = reader.read(buffer, 0, 100);
					if (readCount > 0) {
						sb.append(buffer, 0, readCount);
					}
				} while (readCount > 0);

				JSONObject responseData = new JSONObject(sb.toString());
				JSONArray providers = responseData.getJSONArray("providers");

				for (int i = 0; i < providers.length(); i++) {
					JSONObject obj = providers.getJSONObject(i);
					IdentityProvider provider = new IdentityProvider();
					provider.setName(obj.getString("name"));
					provider.setUrl(obj.getString("url"));
					identityProviders.add(provider);
				}
			} catch (Exception e) {
				Logger.logException(TAG,"error while obtaining SsoIdpList", e);
			}
		}
		return identityProviders;
	}

	/**
	 * Requests a token with the given credentials. If that request throws, the retriever is
	 * released and the exception rethrown; otherwise release is left to the background thread
	 * below. The result is an empty LongLiveToken from the no-argument constructor when the Reader
	 * is null or the JSON lacks a "token" object with a "bearer" string.
	 */
	public static LongLiveToken fetchLongLiveToken(String userAgent, String xsiUrl, String username, String password)
	throws XsiException
	{
		if (xsiUrl != null) {
			if (!xsiUrl.contains("://")) {
				xsiUrl = "https://" + xsiUrl;
			}
			if (xsiUrl.endsWith("/")) {
				xsiUrl = xsiUrl.substring(0, xsiUrl.length() - 1);
			}
		}

		LongLiveToken longLiveToken = new LongLiveToken();

		// A final copy so the anonymous thread can use the normalized URL.
		final String finalXsiUrl = xsiUrl;
		String url = finalXsiUrl + "/authService/token";
		final HttpRetriever httpRetriever = new HttpRetriever(userAgent, true, null);
		Reader reader;
		try {
			reader = httpRetriever.getReaderWithCredentials(url, username, password);
		} catch (XsiException e) {
			httpRetriever.releaseManagers();
			throw e;
		}
		// Ends the server session opened by the token request.
		new Thread("JLogoutThread") {
			public final void run() {
				try
				{
					// Uses the fixed version "1.0" and no session. Failures are ignored, and the
					// retriever is released afterwards either way.
					httpRetriever.getReaderWithAuth(finalXsiUrl + "/j_logout", username, password, false, "1.0");
				} catch (XsiException e)
				{
				}
				httpRetriever.releaseManagers();
			}
		}.start();

		if (reader != null) {
			try {
				// Same chunked read as in fetchSsoIdpList.
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[100];
				int readCount;
				do {
					readCount = reader.read(buffer, 0, 100);
					if (readCount > 0) {
						sb.append(buffer, 0, readCount);
					}
				} while (readCount > 0);

				JSONObject responseData = new JSONObject(sb.toString());

				JSONObject token = responseData.getJSONObject("token");

				longLiveToken = new LongLiveToken(token.getString("bearer"));
			} catch (Exception e) {
				Logger.logException(TAG,"error while obtaining LongLiveToken", e);
			}
		}
		return longLiveToken;
	}

	/**
	 * Tries to encode the public key stored under "initial" into the SSO URL. If that fails, the
	 * key is left null and the URL is built without it. The browser is opened in both cases, and
	 * the return value tells the caller whether the key was included.
	 */
	public final boolean launchSsoBrowser(IdentityProvider idp, String scheme)
	{
		boolean isKeyUsed = false;
		String publicKey = null;

		try {
			publicKey = StorageCipher.encodeToString(StorageCipher.getPublicKey(XsiClient.this.context,
					"initial").getEncoded());

			isKeyUsed = true;
		}
		catch (Exception ecp) {
			Logger.logError(TAG, "launchSsoBrowserScreen::isKeyUsed: " + isKeyUsed);
		}

		String url_sso = XsiUrlBuilder.getSsoUrl(idp, scheme, publicKey);
		Intent sso_browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url_sso));
		// Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK on
		// Android.
		sso_browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		XsiClient.this.context.startActivity(sso_browser);
		return isKeyUsed;
	}

	/**
	 * Runs one search on the timer thread, either by filtering the cached full directory or by
	 * querying the server page by page. Results and errors reach the listener from the timer
	 * thread.
	 */
	public final class ContactSearchTask extends TimerTask {
		/**
		 * Volatile because cancelSearch is called from the scheduling thread while run reads the
		 * flag on the timer thread.
		 */
		private volatile boolean cancelled;
		private SearchListener listener;
		/**
		 * Always null here; it is only passed through to the directory search URL.
		 */
		private String searchFilter;
		private String searchString;
		private boolean searchNumbers;
		private List<DirectoryType> directorySources;
		private boolean cacheContactInfos;
		/**
		 * -1 means fetch every page; searchDirectories passes it on as its start.
		 */
		private int startIndex = -1;

		public ContactSearchTask(String keyword,
		                         boolean searchPattern,
		                         SearchListener listener,
		                         List directorySources,
		                         boolean useCache) {

			super();

			this.searchString = keyword;
			this.searchFilter = null;
			this.searchNumbers = searchPattern;
			this.listener = listener;
			this.directorySources = directorySources;
			this.cacheContactInfos = useCache;
			startIndex = -1;
		}

		public final void cancelSearch() {
			cancelled = true;
		}

		/**
		 * A task cancelled before it starts does nothing.
		 */
		public final void run() {

			if (!cancelled) {

				ArrayList<Contact> data;

				if (cacheContactInfos) {
					SearchListener listener = this.listener;
					ArrayList<Contact> matches = null;

					// Taken before the null check so that only one task loads the full directory.
					lock.lock();

					// The complete directory is loaded once and then filtered locally.
					if (globalContacts == null) {
						try {
							// An empty keyword with no listener and start -1 fetches every
							// directory in full without per-page callbacks.
							ArrayList<Contact> contacts = searchDirectories("", null, -1);
							// A null result means the load was cancelled, so the cache stays empty
							// and the next cached search tries again.
							if (contacts != null) {
								globalContacts = contacts;
							}
						} catch (XsiException e) {
							// After an error the cache is still null, so the listener then also
							// receives null results below unless the task was cancelled.
							listener.onSearchError(e);
						} catch (Exception e) {
							Logger.logException(TAG, "searchInCachedGlobalContacts Exception", e);
							listener.onSearchError(new XsiException("Unexpected Exception"));
						}
					}

					lock.unlock();

					if (!cancelled) {

						if (globalContacts == null) {
							data = matches;
						} else if (TextUtils.isEmpty(searchString) || "*".equals(searchString)) {
							matches = (ArrayList<Contact>) globalContacts.clone();
							data = matches;
						} else {

							// The search text is lower-cased once and containsIgnoreCase
							// lower-cases each field. For example "ann s" matches first name Ann
							// and last name Smith through "Ann Smith", and "smith, a" matches
							// through "Smith, Ann".
							String search = searchString.toLowerCase();
							int i = 0;
							matches = new ArrayList<Contact>();
							for (; i < globalContacts.size(); i++) {
								Contact contactData = globalContacts.get(i);
								if (containsIgnoreCase(contactData.getFirstName() + " " + contactData.getLastName(), search)
								    || containsIgnoreCase(contactData.getLastName() + " " + contactData.getFirstName(), search)
								    || containsIgnoreCase(contactData.getLastName() + ", " + contactData.getFirstName(), search)
								    || containsIgnoreCase(contactData.getHgLastName() + contactData.getHgFirstName(), search)
								    || containsIgnoreCase(contactData.getNumber(), search)
								    || containsIgnoreCase(contactData.getExtension(), search)
								    || containsIgnoreCase(contactData.getMobile(), search)
								    || containsIgnoreCase(contactData.getEmailAddress(), search)
								    || containsIgnoreCase(contactData.getImpId(), search))
									matches.add(contactData);
							}
							data = matches;
						}

						if (!cancelled) {
							listener.onSearchComplete(data, searchString);
						}
					}

				} else {
					SearchListener listener = this.listener;
					int start = startIndex;

					try {

						// start is -1 from the constructor, so all pages are fetched.
						ArrayList<Contact> contacts = searchDirectories(searchString, listener, start);

						if (!cancelled) {
							listener.onSearchComplete(contacts, searchString);
						}

					} catch (XsiException e) {
						listener.onSearchError(e);
					}
				}
			}
		}

		/**
		 * search must already be lower-case; empty or null text never matches.
		 */
		private boolean containsIgnoreCase(String text, String search) {
			return TextUtils.isEmpty(text) ? false : text.toLowerCase().contains(search);
		}

		/**
		 * Searches each source directory in order and merges the results. A null keyword returns
		 * null before any request. Cancellation after a directory finishes also returns null, so
		 * callers treat null as no result. The keyword is trimmed first, so " ann " searches for
		 * "ann".
		 */
		private ArrayList<Contact> searchDirectories(String keyword,
		                                             SearchListener listener, int start) throws XsiException {

			String search;

			if (keyword != null) {
				search = keyword.trim();
			} else {
				return null;
			}

			checkCredentials();

			ArrayList<Contact> allContactsData = new ArrayList<Contact>();

			for (DirectoryType directoryType : directorySources) {

				StringBuilder url = urlBuilder.getDirectorySearchUrl(search, searchFilter, searchNumbers,
				                                                     directoryType, versionTracker.isEnterpriseSearchByFullName());

				ArrayList<Contact> data = new ArrayList<Contact>();
				// Only start -1 fetches all pages; any other start asks for one page.
				boolean getAllRecords = start == -1;
				fetchContactPages(url.toString(), directoryType, listener, start, getAllRecords, data);
				allContactsData.addAll(data);
				if (!cancelled) {
					continue;
				}
				return null;
			}

			return allContactsData;
		}

		// Requests further pages until all available records are fetched, unless only one page is wanted.
		private void fetchContactPages(String host,
		                               DirectoryType type,
		                               SearchListener listener,
		                               int startIndex,
		                               boolean getAllRecords,
		                               ArrayList<Contact> finalResult) throws HttpXsiException,
		XsiRequestException, XsiException {

			while (!cancelled) {

				ArrayList<Contact> contacts = new ArrayList<Contact>();
				int numPages;

				char prefix = host.contains("?") ? '&' : '?';
				String url;
				if (startIndex > 0) {
					url = host + prefix + "start=" + Integer.toString(startIndex);
				} else {
					url = host;
				}

				Reader reader = httpClient.getReaderWithAuth(url, username, password, useSession,
				                                           versionTracker.getEnterpriseDirectoryVersion(type));
				if (reader == null) {
					break;
				}

				// Uses the instance parser, whose return value is compared with the records
				// collected so far.
				numPages = xsiParser.parseSubDirectoryTotal(reader, contacts, type);
				if (listener != null) {
					listener.onDirectorySearchResults(contacts, searchString);
				}
				finalResult.addAll(contacts);

				if (getAllRecords && !contacts.isEmpty() && finalResult.size() < numPages) {
					// Start indexes are 1-based, so after 50 records the next page begins at 51.
					startIndex = finalResult.size() + 1;
				} else {
					break;
				}
			}
		}
	}
}
