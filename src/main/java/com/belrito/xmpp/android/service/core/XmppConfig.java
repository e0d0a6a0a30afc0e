package com.belrito.xmpp.android.service.core;

/**
 * Settings of one XMPP account: server, login, and the features the client uses on it.
 */
public class XmppConfig {

	private String domain;
	private String jid;
	private String loginName;
	private int messageHistoryLimit = 100;
	private int packetReplyTimeout = 30000;
	private String password;
	private int port = 5222;
	private String resource;
	private String serviceName;
	private String statusMessage;
	private long vCardRefreshInterval = 86400000L;
	private boolean backgroundModeEnabled;
	private boolean cprEnabled;
	private boolean extendedPresenceEnabled;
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
	private int maxHistoryFetch = 20;
	private long roomJoinTimeout = 10000L;
	private String roomPassword;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getLoginName() {
		return loginName;
	}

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

	/**
	 * True once the server and login are known.
	 */
	public boolean isConfigured() {
		return domain != null && domain.length() > 0 && loginName != null && loginName.length() > 0;
	}
}
