/*
 * A mutable settings bean with a getter and a setter for each field. Only getJid, getDisplayName
 * and isConfigured compute anything. Fields start at the defaults written in their declarations,
 * and the rest start as null or false until set. Other classes read it directly. RoomJoinThread
 * takes the nickname, room password, history size and join timeout from it, and
 * MucPresenceListener compares occupant resources with getJid.
 */
package com.belrito.xmpp.android.service.core;

/**
 * Settings of one XMPP account: server, login, and the features the client uses on it.
 */
public class XmppConfig {

	/**
	 * Server domain: the fallback for the part after @ in getJid, and one of the two values
	 * isConfigured requires.
	 */
	private String domain;
	/**
	 * Explicit JID; while it is null, getJid derives one from the login name.
	 */
	private String jid;
	private String loginName;
	private int messageHistoryLimit = 100;
	private int packetReplyTimeout = 30000;
	private String password;
	/**
	 * Defaults to 5222, the standard XMPP client-to-server port.
	 */
	private int port = 5222;
	private String resource;
	/**
	 * Used ahead of domain for the part after @ in getJid, but only when non-empty.
	 */
	private String serviceName;
	private String statusMessage;
	/**
	 * Defaults to 86400000, which is 24 * 60 * 60 * 1000.
	 */
	private long vCardRefreshInterval = 86400000L;
	private boolean backgroundModeEnabled;
	private boolean cprEnabled;
	private boolean extendedPresenceEnabled;
	/**
	 * mucEnabled and saslEnabled default to true; every other boolean flag in this class starts
	 * false.
	 */
	private boolean mucEnabled = true;
	private boolean myRoomEnabled;
	private boolean packetTraceEnabled;
	private boolean reconnectionDisabled;
	private boolean saslEnabled = true;
	private boolean srvLookupEnabled;
	private boolean tablet;
	private boolean tlsRequired;
	private boolean cprSupported;
	private boolean mobileV2Supported;
	private boolean hostAsServiceName;
	/**
	 * RoomJoinThread passes this to DiscussionHistory.setMaxStanzas, so by default a join asks the
	 * room for at most 20 past stanzas.
	 */
	private int maxHistoryFetch = 20;
	/**
	 * Passed as the timeout of MultiUserChat.join in RoomJoinThread, which Smack reads as
	 * milliseconds, so by default a join waits 10 seconds.
	 */
	private long roomJoinTimeout = 10000L;
	/**
	 * The same password goes with every room join RoomJoinThread makes, whatever the room.
	 */
	private String roomPassword;
	private String mucDomain;
	private String pubsubDomain;
	private String authMechanism;
	private String clientId;
	private String clientSecret;
	private boolean defaultAvailable;
	private boolean uvsEnabled;
	private String proxy;
	private String userAgent;
	private String nickname;
	private boolean aggregationSupported;
	private String deviceId;
	private String firstName;
	private String lastName;
	private boolean pushEnabled;
	private boolean recording;
	private boolean packetLogEnabled;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		// Changing the domain also changes getJid when neither jid nor a non-empty service name is
		// set, and it affects isConfigured.
		this.domain = domain;
	}

	/**
	 * The user's bare JID; unless set, the login name at the service name (or the domain).
	 */
	public String getJid() {
		// The JID is derived only while no explicit one is set and a login name exists; otherwise
		// the stored jid, possibly null, is returned. The result is also the MUC nickname in
		// RoomJoinThread and the resource MucPresenceListener matches to see the user leave a
		// room.
		if (jid == null && loginName != null) {
			String service = serviceName != null && serviceName.length() > 0 ? serviceName : domain;
			// With neither a service name nor a domain, the bare login name is returned, e.g.
			// "user" with no @ part.
			return service == null || service.length() == 0 ? loginName : loginName + "@" + service;
		}
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getLoginName() {
		return loginName;
	}

	/**
	 * Also feeds getJid while no explicit JID is set, and isConfigured needs it non-empty.
	 */
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public int getMessageHistoryLimit() {
		return messageHistoryLimit;
	}

	public void setMessageHistoryLimit(int messageHistoryLimit) {
		this.messageHistoryLimit = messageHistoryLimit;
	}

	public int getPacketReplyTimeout() {
		return packetReplyTimeout;
	}

	public void setPacketReplyTimeout(int packetReplyTimeout) {
		this.packetReplyTimeout = packetReplyTimeout;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Setting this changes what getJid derives, unless an explicit JID is set.
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public long getVCardRefreshInterval() {
		return vCardRefreshInterval;
	}

	public void setVCardRefreshInterval(long vCardRefreshInterval) {
		this.vCardRefreshInterval = vCardRefreshInterval;
	}

	public boolean isBackgroundModeEnabled() {
		return backgroundModeEnabled;
	}

	public void setBackgroundModeEnabled(boolean backgroundModeEnabled) {
		this.backgroundModeEnabled = backgroundModeEnabled;
	}

	public boolean isCprEnabled() {
		return cprEnabled;
	}

	public void setCprEnabled(boolean cprEnabled) {
		this.cprEnabled = cprEnabled;
	}

	public boolean isExtendedPresenceEnabled() {
		return extendedPresenceEnabled;
	}

	public void setExtendedPresenceEnabled(boolean extendedPresenceEnabled) {
		this.extendedPresenceEnabled = extendedPresenceEnabled;
	}

	public boolean isMucEnabled() {
		return mucEnabled;
	}

	public void setMucEnabled(boolean mucEnabled) {
		this.mucEnabled = mucEnabled;
	}

	public boolean isMyRoomEnabled() {
		return myRoomEnabled;
	}

	public void setMyRoomEnabled(boolean myRoomEnabled) {
		this.myRoomEnabled = myRoomEnabled;
	}

	public boolean isPacketTraceEnabled() {
		return packetTraceEnabled;
	}

	public void setPacketTraceEnabled(boolean packetTraceEnabled) {
		this.packetTraceEnabled = packetTraceEnabled;
	}

	public boolean isReconnectionDisabled() {
		return reconnectionDisabled;
	}

	public void setReconnectionDisabled(boolean reconnectionDisabled) {
		this.reconnectionDisabled = reconnectionDisabled;
	}

	public boolean isSaslEnabled() {
		return saslEnabled;
	}

	public void setSaslEnabled(boolean saslEnabled) {
		this.saslEnabled = saslEnabled;
	}

	public boolean isSrvLookupEnabled() {
		return srvLookupEnabled;
	}

	public void setSrvLookupEnabled(boolean srvLookupEnabled) {
		this.srvLookupEnabled = srvLookupEnabled;
	}

	public boolean isTablet() {
		return tablet;
	}

	public void setTablet(boolean tablet) {
		this.tablet = tablet;
	}

	public boolean isTlsRequired() {
		return tlsRequired;
	}

	public void setTlsRequired(boolean tlsRequired) {
		this.tlsRequired = tlsRequired;
	}

	public boolean isCprSupported() {
		return cprSupported;
	}

	public void setCprSupported(boolean cprSupported) {
		this.cprSupported = cprSupported;
	}

	public boolean isMobileV2Supported() {
		return mobileV2Supported;
	}

	public void setMobileV2Supported(boolean mobileV2Supported) {
		this.mobileV2Supported = mobileV2Supported;
	}

	public boolean useHostAsServiceName() {
		return hostAsServiceName;
	}

	public void setHostAsServiceName(boolean hostAsServiceName) {
		this.hostAsServiceName = hostAsServiceName;
	}

	public int getMaxHistoryFetch() {
		return maxHistoryFetch;
	}

	public void setMaxHistoryFetch(int maxHistoryFetch) {
		this.maxHistoryFetch = maxHistoryFetch;
	}

	public long getRoomJoinTimeout() {
		return roomJoinTimeout;
	}

	public void setRoomJoinTimeout(long roomJoinTimeout) {
		this.roomJoinTimeout = roomJoinTimeout;
	}

	public String getRoomPassword() {
		return roomPassword;
	}

	public void setRoomPassword(String roomPassword) {
		this.roomPassword = roomPassword;
	}

	public String getMucDomain() {
		return mucDomain;
	}

	public void setMucDomain(String mucDomain) {
		this.mucDomain = mucDomain;
	}

	public String getPubsubDomain() {
		return pubsubDomain;
	}

	public void setPubsubDomain(String pubsubDomain) {
		this.pubsubDomain = pubsubDomain;
	}

	public String getAuthMechanism() {
		return authMechanism;
	}

	public void setAuthMechanism(String authMechanism) {
		this.authMechanism = authMechanism;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public boolean isDefaultAvailable() {
		return defaultAvailable;
	}

	public void setDefaultAvailable(boolean defaultAvailable) {
		this.defaultAvailable = defaultAvailable;
	}

	public boolean isUvsEnabled() {
		return uvsEnabled;
	}

	public void setUvsEnabled(boolean uvsEnabled) {
		this.uvsEnabled = uvsEnabled;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isAggregationSupported() {
		return aggregationSupported;
	}

	public void setAggregationSupported(boolean aggregationSupported) {
		this.aggregationSupported = aggregationSupported;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isPacketLogEnabled() {
		return packetLogEnabled;
	}

	public void setPacketLogEnabled(boolean packetLogEnabled) {
		this.packetLogEnabled = packetLogEnabled;
	}

	/**
	 * "First Last" of the user's profile.
	 */
	public String getDisplayName() {
		// Nulls become empty strings, and trim drops the joining space when one part is missing:
		// first "First", last null gives "First". trim also strips spaces around the names
		// themselves.
		return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
	}

	/**
	 * True once the server and login are known.
	 */
	public boolean isConfigured() {
		// Only domain and login name are checked; password, service name and jid may still be
		// unset. For example, domain "example.com" with login name "" gives false.
		return domain != null && domain.length() > 0 && loginName != null && loginName.length() > 0;
	}
}
