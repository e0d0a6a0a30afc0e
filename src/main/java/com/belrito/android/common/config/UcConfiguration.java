/*
 * Holds the client's provisioned settings as plain fields with defaults, written mostly through
 * per-field setters and read through the AppConfig overrides and many query methods. Many getters
 * are aliases that return one field under several names, so changing what a field means changes
 * every alias that reads it. A handful of methods derive answers from several fields: transfer
 * modes from transferType, the on-the-go warning from showWarningDialog, shared-call-appearance
 * from the two device types, and mobile-only calling from four call-type flags. The only ordering
 * the code relies on is that refreshSipDomain runs after setSipDomain if the domain should read
 * back trimmed.
 */
package com.belrito.android.common.config;

import android.text.TextUtils;

import com.belrito.android.util.ContextHelper;
import com.belrito.android.xsilibrary.core.DirectoryType;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The provisioned client configuration: ConfigXmlParser fills it from the device config file and
 * the rest of the application reads it. Fields keep the parser's defaults until a value is parsed.
 */
public class UcConfiguration implements AppConfig {

	/**
	 * Stored exactly as passed to setSipDomain; surrounding blanks stay until refreshSipDomain
	 * trims them, and getSipDomain returns the field in whatever state it is in at that moment.
	 */
	private String sipDomain;
	private String sipIdentityDomain;
	private String registrarUri;
	/**
	 * Starts at 5060 and changes only through setPreferredPort, so a config that never supplies a
	 * port leaves this value in place; the setter does no range check.
	 */
	private int preferredPort = 5060;
	/**
	 * A non-empty value turns on isSipLoginEnabled; getSipUsername, getSipUser and getSipUserId
	 * all return this same field.
	 */
	private String sipUsername;
	private String sipPassword;
	/**
	 * Readable through getMyRoomId and replaceable through setMyRoomId at any time; null until one
	 * is set.
	 */
	private String myRoomId;
	private String sipPhoneNumber;
	/**
	 * Same starting value and rule as preferredPort, kept separately so the proxy port and the
	 * preferred port can differ.
	 */
	private int proxyPort = 5060;
	private String proxyAddress;
	private String proxyRecordName;
	private boolean proxyDiscoveryEnabled;
	/**
	 * Held by reference as given; null until setDeviceInfo runs.
	 */
	private DeviceInfo deviceInfo;
	private String voiceFeatureTag;
	private String imageShareFeatureTag;
	private String contactFeatureTags;
	private boolean alternativeIdentitiesEnabled = false;
	private String sipTransport;
	/**
	 * Drives several answers at once: a non-empty value makes isXmppLoginEnabled and
	 * isXmppSupported true, and the same text is returned by getUsername, getOwnJid, getUserJid,
	 * getUserName, getXmppUserId and getImLogin.
	 */
	private String xmppUsername;
	private String xmppPassword;
	/**
	 * Returned by getHost, getXmppDomain and getImDomain, so the XMPP domain doubles as the
	 * connection host.
	 */
	private String xmppDomain;
	/**
	 * SRV lookup, SSL and SASL for XMPP start enabled and stay so unless their setters turn them
	 * off; these three are what isSrvEnabled, isSslEnabled and isSaslEnabled report.
	 */
	private boolean xmppSrvEnabled = true;
	private boolean xmppDomainForSslVerification = false;
	private boolean xmppSecurityClassificationEnabled = false;
	private String xmppSecurityClassification;
	private boolean chatRecordingEnabled = false;
	private boolean xmppSslEnabled = true;
	private boolean allowSelfSignedCertificates = false;
	private boolean saslEnabled = true;
	private boolean autoSubscribeEnabled = false;
	/**
	 * Primitive int, so zero until setKeepAliveInterval runs; zero is stored as is, with no
	 * fallback applied in this class.
	 */
	private int keepAliveInterval;
	private String xmppResource;
	/**
	 * A non-empty value makes isXsiEnabled true, and together with myRoomEnabled it also decides
	 * isXsiMyRoomEnabled; getXsiDomain and getOldXsiDomain both return it unchanged.
	 */
	private String xsiRoot;
	private String xsiRootPath;
	private String xsiActionsPath;
	private String xsiEventsPath;
	/**
	 * Returned unchanged by getHeartbeatTimeout; zero until set.
	 */
	private int eventChannelHeartbeat;
	private String voicemailCenterNumber;
	/**
	 * The UMS fields start as empty strings instead of null, so reading one before the config sets
	 * it gives "" and string methods on it do not throw; passing null to their setters replaces
	 * that default.
	 */
	private String umsSrvName = "";
	private String umsDomainAddress = "";
	private boolean umsSslEnabled = true;
	private String umsPeerVerifyName = "";
	private String configName;
	private boolean showWelcomeDialog = false;
	/**
	 * Empty by default, which keeps isWifiSettingsEnabled false; once set to any non-empty text,
	 * that check turns true and getWifiSettingsUrl returns the text.
	 */
	private String externalLinkUrl = "";
	private boolean loginInfoDialogEnabled = false;
	private boolean loginInfoDialogRecurring = false;
	/**
	 * Returned by getDefaultTab; null until the config names a tab.
	 */
	private String selectedTab;
	private String contactsDefaultSubtab;
	/**
	 * Null until setTabs runs; setTabs keeps the caller's list itself, while getOrderedTabs hands
	 * out a copy.
	 */
	private ArrayList<ConfigTab> tabs;
	private boolean callHistoryEnabled = true;
	private boolean enhancedCallHistory = false;
	private boolean addToBuddiesEnabled = false;
	private boolean callCenterAgentEnabled = false;
	/**
	 * Starts true and answers both isXmppChatSupported and isAddParticipantsEnabled.
	 */
	private boolean chatEnabled = true;
	/**
	 * Null means no chat type was configured; getAccessType turns that null into an empty string.
	 */
	private String chatType;
	private boolean chatComposingEnabled = false;
	/**
	 * Starts at 7; getMessageRetentionPeriod and getMessageRetention both return it, and the
	 * setter stores zero or negative numbers unchanged.
	 */
	private int messageRetentionDays = 7;
	private boolean presenceRulesEnabled = false;
	private boolean serverPresenceAggregation = false;
	private boolean roomsEnabled = true;
	private int roomHistorySize;
	/**
	 * Answers isMyRoomEnabled, isMyRoomCallEnabled and isOwnRoomDataEnabled, and is half of the
	 * isXsiMyRoomEnabled test.
	 */
	private boolean myRoomEnabled = true;
	private boolean guestClientEnabled = false;
	private String guestClientDomain;
	private String guestClientUrl;
	private boolean projectRoomsEnabled = false;
	private boolean projectRoomsCreate = true;
	private boolean conferenceBridgeAutodetect = false;
	/**
	 * Compared case-insensitively with "audio" by isMyRoomAudioOnly, so "Audio" and "AUDIO" count
	 * while null counts as not audio-only.
	 */
	private String conferenceBridgeMedia;
	/**
	 * One value read under several names: getMediaServiceName, getServerType, getMyRoomType and
	 * getAuthType all return it.
	 */
	private String conferenceBridgeType;
	private String conferenceBridgeTitle;
	private String defaultConferenceBridge;
	/**
	 * Answers isVoipModeSettingEnabled, isVoipModeToggleEnabled and isVoipSwitchEnabled alike.
	 */
	private boolean voipModeEnabled = false;
	/**
	 * The "always-on" default is what getVoipOverCellularMode reports when the config gives no
	 * value.
	 */
	private String cellularDataVoipState = "always-on";
	private String rejectWithXsiMode = "decline_false";
	/**
	 * Answers both isPremiumFunctionsEnabled and isXsiEventsEnabled.
	 */
	private boolean extendedCallControlEnabled = true;
	private boolean callControlWindowEnabled = false;
	private boolean videoEnabled = true;
	private ArrayList<String> videoCodecs;
	private boolean audioEnabled = true;
	private ArrayList<String> audioCodecs;
	private boolean callPullEnabled = true;
	private boolean circuitSwitchedCallsEnabled = true;
	/**
	 * Defaults to "ott"; setDeploymentType replaces it.
	 */
	private String deploymentType = "ott";
	/**
	 * A non-empty incoming type alone makes isIncomingCallsWarningEnabled true; this or the
	 * outgoing type being non-empty makes isScaEnabled true.
	 */
	private String incomingCallsDeviceType;
	private String outgoingCallsDeviceType;
	private boolean updateEmergencyLocationEnabled;
	/**
	 * Starts at 900 and is returned unchanged by getEmergencyLocationExpirationTimeout; no
	 * conversion happens in this class.
	 */
	private int locationVerificationTimeout = 900;
	private boolean locationUpdateBasicAuth;
	private String locationUpdateUrl;
	private boolean updateLocationAtLoginEnabled = false;
	/**
	 * Returned by isAdvancedEmergencyLocation.
	 */
	private boolean updateLocationAtLoginRequired = false;
	/**
	 * Defaults to "always" and is what getEmergencyLocationRecurrence reports.
	 */
	private String updateLocationAtLoginRecurring = "always";
	private boolean updateLocationAtWillEnabled = false;
	private String dialSequenceMode;
	/**
	 * Controls the on-the-go warning through exact string checks: null, "" or "never" disables it,
	 * "always" both enables and forces it, and any other non-empty text enables it without
	 * forcing. For example "once" gives isConfirmationEnabled true and isConfirmationAlwaysShown
	 * false.
	 */
	private String showWarningDialog;
	/**
	 * Matched exactly and case-sensitively: "voip" makes shouldUseVoipForEmergency true,
	 * "voip-fallback" makes shouldUseVoipForEmergencyFallback true, and anything else, null
	 * included, leaves both false.
	 */
	private String dialingBehavior;
	private boolean checkDeviceEmergencyNumbers = true;
	/**
	 * Null until setEmergencyNumbers runs; in that state isEmergencyNumber answers false for every
	 * number rather than throwing.
	 */
	private ArrayList<String> emergencyNumbers;
	private boolean transferCallEnabled = true;
	private boolean xsiTransferEnabled = false;
	/**
	 * Combined with transferCallEnabled: "talk-first" turns off blind and direct transfer, "blind"
	 * turns off talk-first transfer, and null or any other value leaves all three on while
	 * transfer itself is enabled.
	 */
	private String transferType;
	private boolean transferToCircuitSwitchEnabled = false;
	private boolean callParkEnabled = false;
	private boolean securityClassificationEnabled = false;
	private boolean recordEnabled = false;
	/**
	 * The calls flag answers isPushNotificationEnabled and isPushNotificationsEnabled; the chat
	 * flag below answers isChatPushNotificationsEnabled and the AppConfig isPushEnabled.
	 */
	private boolean pushNotificationsForCalls = false;
	private boolean pushNotificationsForChat = false;
	private boolean mwiEnabled = true;
	private boolean xsiConferenceEnabled;
	private String conferenceServiceUri;
	private String helpUrl;
	private String contactCardSyncFrom = "automatic";
	private boolean hiraganaNamesEnabled = false;
	private boolean titleFieldEnabled = false;
	private boolean departmentFieldEnabled = false;
	private boolean groupIdFieldEnabled = false;
	private long vcardExpiration;
	/**
	 * Answers isXsiCacheEnabled, isXsiRefreshEnabled and isContactEnrichmentEnabled.
	 */
	private boolean xsiContactsEnabled = false;
	/**
	 * The only search flag directoryTypes reads: with it true the directory lists hold ENTERPRISE,
	 * with it false they come back empty.
	 */
	private boolean enterpriseSearchEnabled = true;
	private boolean enterpriseCommonSearchEnabled = false;
	private boolean personalSearchEnabled = false;
	private boolean groupCommonSearchEnabled = false;
	/**
	 * Both search tuning values are zero until the config sets them; getDirectorySearchDelay and
	 * getMinDirectorySearchLength return them with no minimum applied.
	 */
	private int directorySearchDeferPeriod;
	private int directorySearchMinSize;
	private boolean sortOrderVisible = false;
	/**
	 * The sort, name-order and short-name defaults are the strings returned by getSortOrder,
	 * getDefaultNameDisplayOrder and getDefaultShortNameOrder until the config replaces them.
	 */
	private String defaultSortOrder = "first";
	private boolean displayNameOrderVisible = false;
	private String defaultDisplayNameOrder = "first";
	private boolean shortNamesVisible = false;
	private String defaultShortNames = "fullname";
	private boolean broadWorksAnywhereEnabled = true;
	private boolean broadWorksAnywhereMandatory;
	private boolean anywhereDescriptionEnabled = true;
	private boolean anywhereCallControlEnabled = true;
	private boolean anywhereCallControl;
	private boolean anywhereDiversionInhibitorEnabled = true;
	private boolean anywhereDiversionInhibitor;
	private boolean anywhereAnswerConfirmationEnabled = true;
	private boolean anywhereAnswerConfirmation;
	private boolean broadWorksMobilityEnabled = true;
	private boolean mobilityCallControlEnabled = true;
	private boolean mobilityDiversionInhibitorEnabled = true;
	private boolean mobilityAnswerConfirmationEnabled = true;
	private boolean mobilityGroupPagingCallsEnabled = true;
	private boolean mobilityClickToDialCallsEnabled = true;
	private boolean mobilityPhonesToRingEnabled = true;
	private boolean mobilityPersonaManagementEnabled = false;
	private boolean defaultCallTypeEnabled = true;
	/**
	 * These four flags together decide isMobileCallForced, which is true only when mobile calling
	 * is on and SIP, call-back and call-through are all off; with the defaults, all true, it is
	 * false.
	 */
	private boolean mobileCallEnabled = true;
	private boolean sipCallEnabled = true;
	/**
	 * Besides isCallBackEnabled it also answers isCallBackOptionEnabled, isCallBackSupported and
	 * isClickToDialSupported.
	 */
	private boolean callBackEnabled = true;
	private boolean callThroughEnabled = true;
	private boolean alwaysAskEnabled = true;
	private boolean preventPhoneNumberDuplication = false;
	private boolean remoteOfficeEnabled = true;
	private boolean callForwardingAlwaysEnabled = true;
	private boolean callForwardingBusyEnabled = true;
	private boolean callForwardingNotReachableEnabled = true;
	private boolean callForwardingNoAnswerEnabled = true;
	private boolean callingLineIdBlockingEnabled = true;
	private boolean doNotDisturbEnabled = true;
	private boolean simultaneousRingEnabled = true;
	private boolean connectedLineIdPresentationEnabled = true;
	private boolean connectedLineIdRestrictionEnabled = true;
	private boolean callWaitingEnabled = false;
	private boolean personalAssistantEnabled = false;
	private boolean myTelephoneNumberEnabled = true;
	private boolean testCallsEnabled = false;
	private boolean testCallsAddRemoveVideo = false;
	private boolean directoryIntegrationEnabled = true;
	private boolean directorySearchEnabled = true;
	private boolean webCollabEnabled = false;
	private String webCollabUssAddress;
	/**
	 * Starts true and can only be set false, through clearBusyDeclineReason; no method in this
	 * class sets it back to true.
	 */
	private boolean busyDeclineReason = true;
	/**
	 * Final and created once, so getTestNumbers returns this same list on every call; entries stay
	 * in the order added and duplicates are kept.
	 */
	private final ArrayList<TestNumber> testNumbers = new ArrayList<TestNumber>();

	/**
	 * Stores the value untrimmed; call refreshSipDomain afterwards if blanks should be removed.
	 */
	public void setSipDomain(String sipDomain) {
		this.sipDomain = sipDomain;
	}

	public void setSipIdentityDomain(String sipIdentityDomain) {
		this.sipIdentityDomain = sipIdentityDomain;
	}

	public void setRegistrarUri(String registrarUri) {
		this.registrarUri = registrarUri;
	}

	/**
	 * No validation: zero, negative or out-of-range ports are stored as given.
	 */
	public void setPreferredPort(int preferredPort) {
		this.preferredPort = preferredPort;
	}

	public void setSipUsername(String sipUsername) {
		this.sipUsername = sipUsername;
	}

	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}

	public void setSipPhoneNumber(String sipPhoneNumber) {
		this.sipPhoneNumber = sipPhoneNumber;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public void setProxyRecordName(String proxyRecordName) {
		this.proxyRecordName = proxyRecordName;
	}

	public void setProxyDiscoveryEnabled(boolean proxyDiscoveryEnabled) {
		this.proxyDiscoveryEnabled = proxyDiscoveryEnabled;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setVoiceFeatureTag(String voiceFeatureTag) {
		this.voiceFeatureTag = voiceFeatureTag;
	}

	public void setImageShareFeatureTag(String imageShareFeatureTag) {
		this.imageShareFeatureTag = imageShareFeatureTag;
	}

	public void setContactFeatureTags(String contactFeatureTags) {
		this.contactFeatureTags = contactFeatureTags;
	}

	public void setAlternativeIdentitiesEnabled(boolean alternativeIdentitiesEnabled) {
		this.alternativeIdentitiesEnabled = alternativeIdentitiesEnabled;
	}

	public void setSipTransport(String sipTransport) {
		this.sipTransport = sipTransport;
	}

	public void setXmppUsername(String xmppUsername) {
		this.xmppUsername = xmppUsername;
	}

	public void setXmppPassword(String xmppPassword) {
		this.xmppPassword = xmppPassword;
	}

	public void setXmppDomain(String xmppDomain) {
		this.xmppDomain = xmppDomain;
	}

	public void setXmppSrvEnabled(boolean xmppSrvEnabled) {
		this.xmppSrvEnabled = xmppSrvEnabled;
	}

	public void setXmppDomainForSslVerification(boolean xmppDomainForSslVerification) {
		this.xmppDomainForSslVerification = xmppDomainForSslVerification;
	}

	public void setXmppSecurityClassificationEnabled(boolean xmppSecurityClassificationEnabled) {
		this.xmppSecurityClassificationEnabled = xmppSecurityClassificationEnabled;
	}

	public void setXmppSecurityClassification(String xmppSecurityClassification) {
		this.xmppSecurityClassification = xmppSecurityClassification;
	}

	public void setChatRecordingEnabled(boolean chatRecordingEnabled) {
		this.chatRecordingEnabled = chatRecordingEnabled;
	}

	public void setXmppSslEnabled(boolean xmppSslEnabled) {
		this.xmppSslEnabled = xmppSslEnabled;
	}

	public void setAllowSelfSignedCertificates(boolean allowSelfSignedCertificates) {
		this.allowSelfSignedCertificates = allowSelfSignedCertificates;
	}

	public void setSaslEnabled(boolean saslEnabled) {
		this.saslEnabled = saslEnabled;
	}

	public void setAutoSubscribeEnabled(boolean autoSubscribeEnabled) {
		this.autoSubscribeEnabled = autoSubscribeEnabled;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public void setXmppResource(String xmppResource) {
		this.xmppResource = xmppResource;
	}

	/**
	 * An empty string here counts the same as null for isXsiEnabled, since TextUtils.isEmpty is
	 * true for both.
	 */
	public void setXsiRoot(String xsiRoot) {
		this.xsiRoot = xsiRoot;
	}

	public void setXsiRootPath(String xsiRootPath) {
		this.xsiRootPath = xsiRootPath;
	}

	public void setXsiActionsPath(String xsiActionsPath) {
		this.xsiActionsPath = xsiActionsPath;
	}

	public void setXsiEventsPath(String xsiEventsPath) {
		this.xsiEventsPath = xsiEventsPath;
	}

	public void setEventChannelHeartbeat(int eventChannelHeartbeat) {
		this.eventChannelHeartbeat = eventChannelHeartbeat;
	}

	public void setVoicemailCenterNumber(String voicemailCenterNumber) {
		this.voicemailCenterNumber = voicemailCenterNumber;
	}

	public void setUmsSrvName(String umsSrvName) {
		this.umsSrvName = umsSrvName;
	}

	public void setUmsDomainAddress(String umsDomainAddress) {
		this.umsDomainAddress = umsDomainAddress;
	}

	public void setUmsSslEnabled(boolean umsSslEnabled) {
		this.umsSslEnabled = umsSslEnabled;
	}

	public void setUmsPeerVerifyName(String umsPeerVerifyName) {
		this.umsPeerVerifyName = umsPeerVerifyName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public void setShowWelcomeDialog(boolean showWelcomeDialog) {
		this.showWelcomeDialog = showWelcomeDialog;
	}

	/**
	 * Null is accepted; isWifiSettingsEnabled treats it like the empty default, but
	 * getWifiSettingsUrl then returns null instead of "".
	 */
	public void setExternalLinkUrl(String externalLinkUrl) {
		this.externalLinkUrl = externalLinkUrl;
	}

	public void setLoginInfoDialogEnabled(boolean loginInfoDialogEnabled) {
		this.loginInfoDialogEnabled = loginInfoDialogEnabled;
	}

	public void setLoginInfoDialogRecurring(boolean loginInfoDialogRecurring) {
		this.loginInfoDialogRecurring = loginInfoDialogRecurring;
	}

	public void setSelectedTab(String selectedTab) {
		this.selectedTab = selectedTab;
	}

	public void setContactsDefaultSubtab(String contactsDefaultSubtab) {
		this.contactsDefaultSubtab = contactsDefaultSubtab;
	}

	/**
	 * Keeps a reference to the given list, so changes the caller makes to it later show up in
	 * copies getOrderedTabs takes afterwards.
	 */
	public void setTabs(ArrayList<ConfigTab> tabs) {
		this.tabs = tabs;
	}

	public void setCallHistoryEnabled(boolean callHistoryEnabled) {
		this.callHistoryEnabled = callHistoryEnabled;
	}

	public void setEnhancedCallHistory(boolean enhancedCallHistory) {
		this.enhancedCallHistory = enhancedCallHistory;
	}

	public void setAddToBuddiesEnabled(boolean addToBuddiesEnabled) {
		this.addToBuddiesEnabled = addToBuddiesEnabled;
	}

	public void setCallCenterAgentEnabled(boolean callCenterAgentEnabled) {
		this.callCenterAgentEnabled = callCenterAgentEnabled;
	}

	public void setChatEnabled(boolean chatEnabled) {
		this.chatEnabled = chatEnabled;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public void setChatComposingEnabled(boolean chatComposingEnabled) {
		this.chatComposingEnabled = chatComposingEnabled;
	}

	public void setMessageRetentionDays(int messageRetentionDays) {
		this.messageRetentionDays = messageRetentionDays;
	}

	public void setPresenceRulesEnabled(boolean presenceRulesEnabled) {
		this.presenceRulesEnabled = presenceRulesEnabled;
	}

	public void setServerPresenceAggregation(boolean serverPresenceAggregation) {
		this.serverPresenceAggregation = serverPresenceAggregation;
	}

	public void setRoomsEnabled(boolean roomsEnabled) {
		this.roomsEnabled = roomsEnabled;
	}

	public void setRoomHistorySize(int roomHistorySize) {
		this.roomHistorySize = roomHistorySize;
	}

	public void setMyRoomEnabled(boolean myRoomEnabled) {
		this.myRoomEnabled = myRoomEnabled;
	}

	public void setGuestClientEnabled(boolean guestClientEnabled) {
		this.guestClientEnabled = guestClientEnabled;
	}

	public void setGuestClientDomain(String guestClientDomain) {
		this.guestClientDomain = guestClientDomain;
	}

	public void setGuestClientUrl(String guestClientUrl) {
		this.guestClientUrl = guestClientUrl;
	}

	public void setProjectRoomsEnabled(boolean projectRoomsEnabled) {
		this.projectRoomsEnabled = projectRoomsEnabled;
	}

	public void setProjectRoomsCreate(boolean projectRoomsCreate) {
		this.projectRoomsCreate = projectRoomsCreate;
	}

	public void setConferenceBridgeAutodetect(boolean conferenceBridgeAutodetect) {
		this.conferenceBridgeAutodetect = conferenceBridgeAutodetect;
	}

	public void setConferenceBridgeMedia(String conferenceBridgeMedia) {
		this.conferenceBridgeMedia = conferenceBridgeMedia;
	}

	public void setConferenceBridgeType(String conferenceBridgeType) {
		this.conferenceBridgeType = conferenceBridgeType;
	}

	public void setConferenceBridgeTitle(String conferenceBridgeTitle) {
		this.conferenceBridgeTitle = conferenceBridgeTitle;
	}

	public void setDefaultConferenceBridge(String defaultConferenceBridge) {
		this.defaultConferenceBridge = defaultConferenceBridge;
	}

	public void setVoipModeEnabled(boolean voipModeEnabled) {
		this.voipModeEnabled = voipModeEnabled;
	}

	public void setCellularDataVoipState(String cellularDataVoipState) {
		this.cellularDataVoipState = cellularDataVoipState;
	}

	public void setRejectWithXsiMode(String rejectWithXsiMode) {
		this.rejectWithXsiMode = rejectWithXsiMode;
	}

	public void setExtendedCallControlEnabled(boolean extendedCallControlEnabled) {
		this.extendedCallControlEnabled = extendedCallControlEnabled;
	}

	public void setCallControlWindowEnabled(boolean callControlWindowEnabled) {
		this.callControlWindowEnabled = callControlWindowEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	/**
	 * Keeps the caller's list itself; no copy is taken.
	 */
	public void setVideoCodecs(ArrayList<String> videoCodecs) {
		this.videoCodecs = videoCodecs;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public void setAudioCodecs(ArrayList<String> audioCodecs) {
		this.audioCodecs = audioCodecs;
	}

	public void setCallPullEnabled(boolean callPullEnabled) {
		this.callPullEnabled = callPullEnabled;
	}

	public void setCircuitSwitchedCallsEnabled(boolean circuitSwitchedCallsEnabled) {
		this.circuitSwitchedCallsEnabled = circuitSwitchedCallsEnabled;
	}

	public void setDeploymentType(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	public void setIncomingCallsDeviceType(String incomingCallsDeviceType) {
		this.incomingCallsDeviceType = incomingCallsDeviceType;
	}

	public void setOutgoingCallsDeviceType(String outgoingCallsDeviceType) {
		this.outgoingCallsDeviceType = outgoingCallsDeviceType;
	}

	public void setUpdateEmergencyLocationEnabled(boolean updateEmergencyLocationEnabled) {
		this.updateEmergencyLocationEnabled = updateEmergencyLocationEnabled;
	}

	public void setLocationVerificationTimeout(int locationVerificationTimeout) {
		this.locationVerificationTimeout = locationVerificationTimeout;
	}

	public void setLocationUpdateBasicAuth(boolean locationUpdateBasicAuth) {
		this.locationUpdateBasicAuth = locationUpdateBasicAuth;
	}

	public void setLocationUpdateUrl(String locationUpdateUrl) {
		this.locationUpdateUrl = locationUpdateUrl;
	}

	public void setUpdateLocationAtLoginEnabled(boolean updateLocationAtLoginEnabled) {
		this.updateLocationAtLoginEnabled = updateLocationAtLoginEnabled;
	}

	public void setUpdateLocationAtLoginRequired(boolean updateLocationAtLoginRequired) {
		this.updateLocationAtLoginRequired = updateLocationAtLoginRequired;
	}

	public void setUpdateLocationAtLoginRecurring(String updateLocationAtLoginRecurring) {
		this.updateLocationAtLoginRecurring = updateLocationAtLoginRecurring;
	}

	public void setUpdateLocationAtWillEnabled(boolean updateLocationAtWillEnabled) {
		this.updateLocationAtWillEnabled = updateLocationAtWillEnabled;
	}

	public void setDialSequenceMode(String dialSequenceMode) {
		this.dialSequenceMode = dialSequenceMode;
	}

	/**
	 * Values are compared exactly in the confirmation and on-the-go checks, so a differently cased
	 * "Always" falls into the enabled-but-not-forced case.
	 */
	public void setShowWarningDialog(String showWarningDialog) {
		this.showWarningDialog = showWarningDialog;
	}

	public void setDialingBehavior(String dialingBehavior) {
		this.dialingBehavior = dialingBehavior;
	}

	public void setCheckDeviceEmergencyNumbers(boolean checkDeviceEmergencyNumbers) {
		this.checkDeviceEmergencyNumbers = checkDeviceEmergencyNumbers;
	}

	/**
	 * Keeps the caller's list itself, so numbers added to that list later are matched by
	 * isEmergencyNumber.
	 */
	public void setEmergencyNumbers(ArrayList<String> emergencyNumbers) {
		this.emergencyNumbers = emergencyNumbers;
	}

	public void setTransferCallEnabled(boolean transferCallEnabled) {
		this.transferCallEnabled = transferCallEnabled;
	}

	public void setXsiTransferEnabled(boolean xsiTransferEnabled) {
		this.xsiTransferEnabled = xsiTransferEnabled;
	}

	/**
	 * Only "talk-first" and "blind" change the transfer checks; other text acts like no
	 * preference.
	 */
	public void setTransferType(String transferType) {
		this.transferType = transferType;
	}

	public void setTransferToCircuitSwitchEnabled(boolean transferToCircuitSwitchEnabled) {
		this.transferToCircuitSwitchEnabled = transferToCircuitSwitchEnabled;
	}

	public void setCallParkEnabled(boolean callParkEnabled) {
		this.callParkEnabled = callParkEnabled;
	}

	public void setSecurityClassificationEnabled(boolean securityClassificationEnabled) {
		this.securityClassificationEnabled = securityClassificationEnabled;
	}

	public void setRecordEnabled(boolean recordEnabled) {
		this.recordEnabled = recordEnabled;
	}

	public void setPushNotificationsForCalls(boolean pushNotificationsForCalls) {
		this.pushNotificationsForCalls = pushNotificationsForCalls;
	}

	public void setPushNotificationsForChat(boolean pushNotificationsForChat) {
		this.pushNotificationsForChat = pushNotificationsForChat;
	}

	public void setMwiEnabled(boolean mwiEnabled) {
		this.mwiEnabled = mwiEnabled;
	}

	public void setXsiConferenceEnabled(boolean xsiConferenceEnabled) {
		this.xsiConferenceEnabled = xsiConferenceEnabled;
	}

	public void setConferenceServiceUri(String conferenceServiceUri) {
		this.conferenceServiceUri = conferenceServiceUri;
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public void setContactCardSyncFrom(String contactCardSyncFrom) {
		this.contactCardSyncFrom = contactCardSyncFrom;
	}

	public void setHiraganaNamesEnabled(boolean hiraganaNamesEnabled) {
		this.hiraganaNamesEnabled = hiraganaNamesEnabled;
	}

	public void setTitleFieldEnabled(boolean titleFieldEnabled) {
		this.titleFieldEnabled = titleFieldEnabled;
	}

	public void setDepartmentFieldEnabled(boolean departmentFieldEnabled) {
		this.departmentFieldEnabled = departmentFieldEnabled;
	}

	public void setGroupIdFieldEnabled(boolean groupIdFieldEnabled) {
		this.groupIdFieldEnabled = groupIdFieldEnabled;
	}

	public void setVcardExpiration(long vcardExpiration) {
		this.vcardExpiration = vcardExpiration;
	}

	public void setXsiContactsEnabled(boolean xsiContactsEnabled) {
		this.xsiContactsEnabled = xsiContactsEnabled;
	}

	public void setEnterpriseSearchEnabled(boolean enterpriseSearchEnabled) {
		this.enterpriseSearchEnabled = enterpriseSearchEnabled;
	}

	public void setEnterpriseCommonSearchEnabled(boolean enterpriseCommonSearchEnabled) {
		this.enterpriseCommonSearchEnabled = enterpriseCommonSearchEnabled;
	}

	public void setPersonalSearchEnabled(boolean personalSearchEnabled) {
		this.personalSearchEnabled = personalSearchEnabled;
	}

	public void setGroupCommonSearchEnabled(boolean groupCommonSearchEnabled) {
		this.groupCommonSearchEnabled = groupCommonSearchEnabled;
	}

	public void setDirectorySearchDeferPeriod(int directorySearchDeferPeriod) {
		this.directorySearchDeferPeriod = directorySearchDeferPeriod;
	}

	public void setDirectorySearchMinSize(int directorySearchMinSize) {
		this.directorySearchMinSize = directorySearchMinSize;
	}

	public void setSortOrderVisible(boolean sortOrderVisible) {
		this.sortOrderVisible = sortOrderVisible;
	}

	public void setDefaultSortOrder(String defaultSortOrder) {
		this.defaultSortOrder = defaultSortOrder;
	}

	public void setDisplayNameOrderVisible(boolean displayNameOrderVisible) {
		this.displayNameOrderVisible = displayNameOrderVisible;
	}

	public void setDefaultDisplayNameOrder(String defaultDisplayNameOrder) {
		this.defaultDisplayNameOrder = defaultDisplayNameOrder;
	}

	public void setShortNamesVisible(boolean shortNamesVisible) {
		this.shortNamesVisible = shortNamesVisible;
	}

	public void setDefaultShortNames(String defaultShortNames) {
		this.defaultShortNames = defaultShortNames;
	}

	public void setBroadWorksAnywhereEnabled(boolean broadWorksAnywhereEnabled) {
		this.broadWorksAnywhereEnabled = broadWorksAnywhereEnabled;
	}

	public void setBroadWorksAnywhereMandatory(boolean broadWorksAnywhereMandatory) {
		this.broadWorksAnywhereMandatory = broadWorksAnywhereMandatory;
	}

	public void setAnywhereDescriptionEnabled(boolean anywhereDescriptionEnabled) {
		this.anywhereDescriptionEnabled = anywhereDescriptionEnabled;
	}

	public void setAnywhereCallControlEnabled(boolean anywhereCallControlEnabled) {
		this.anywhereCallControlEnabled = anywhereCallControlEnabled;
	}

	public void setAnywhereCallControl(boolean anywhereCallControl) {
		this.anywhereCallControl = anywhereCallControl;
	}

	public void setAnywhereDiversionInhibitorEnabled(boolean anywhereDiversionInhibitorEnabled) {
		this.anywhereDiversionInhibitorEnabled = anywhereDiversionInhibitorEnabled;
	}

	public void setAnywhereDiversionInhibitor(boolean anywhereDiversionInhibitor) {
		this.anywhereDiversionInhibitor = anywhereDiversionInhibitor;
	}

	public void setAnywhereAnswerConfirmationEnabled(boolean anywhereAnswerConfirmationEnabled) {
		this.anywhereAnswerConfirmationEnabled = anywhereAnswerConfirmationEnabled;
	}

	public void setAnywhereAnswerConfirmation(boolean anywhereAnswerConfirmation) {
		this.anywhereAnswerConfirmation = anywhereAnswerConfirmation;
	}

	public void setBroadWorksMobilityEnabled(boolean broadWorksMobilityEnabled) {
		this.broadWorksMobilityEnabled = broadWorksMobilityEnabled;
	}

	public void setMobilityCallControlEnabled(boolean mobilityCallControlEnabled) {
		this.mobilityCallControlEnabled = mobilityCallControlEnabled;
	}

	public void setMobilityDiversionInhibitorEnabled(boolean mobilityDiversionInhibitorEnabled) {
		this.mobilityDiversionInhibitorEnabled = mobilityDiversionInhibitorEnabled;
	}

	public void setMobilityAnswerConfirmationEnabled(boolean mobilityAnswerConfirmationEnabled) {
		this.mobilityAnswerConfirmationEnabled = mobilityAnswerConfirmationEnabled;
	}

	public void setMobilityGroupPagingCallsEnabled(boolean mobilityGroupPagingCallsEnabled) {
		this.mobilityGroupPagingCallsEnabled = mobilityGroupPagingCallsEnabled;
	}

	public void setMobilityClickToDialCallsEnabled(boolean mobilityClickToDialCallsEnabled) {
		this.mobilityClickToDialCallsEnabled = mobilityClickToDialCallsEnabled;
	}

	public void setMobilityPhonesToRingEnabled(boolean mobilityPhonesToRingEnabled) {
		this.mobilityPhonesToRingEnabled = mobilityPhonesToRingEnabled;
	}

	public void setMobilityPersonaManagementEnabled(boolean mobilityPersonaManagementEnabled) {
		this.mobilityPersonaManagementEnabled = mobilityPersonaManagementEnabled;
	}

	public void setDefaultCallTypeEnabled(boolean defaultCallTypeEnabled) {
		this.defaultCallTypeEnabled = defaultCallTypeEnabled;
	}

	public void setMobileCallEnabled(boolean mobileCallEnabled) {
		this.mobileCallEnabled = mobileCallEnabled;
	}

	public void setSipCallEnabled(boolean sipCallEnabled) {
		this.sipCallEnabled = sipCallEnabled;
	}

	public void setCallBackEnabled(boolean callBackEnabled) {
		this.callBackEnabled = callBackEnabled;
	}

	public void setCallThroughEnabled(boolean callThroughEnabled) {
		this.callThroughEnabled = callThroughEnabled;
	}

	public void setAlwaysAskEnabled(boolean alwaysAskEnabled) {
		this.alwaysAskEnabled = alwaysAskEnabled;
	}

	public void setPreventPhoneNumberDuplication(boolean preventPhoneNumberDuplication) {
		this.preventPhoneNumberDuplication = preventPhoneNumberDuplication;
	}

	public void setRemoteOfficeEnabled(boolean remoteOfficeEnabled) {
		this.remoteOfficeEnabled = remoteOfficeEnabled;
	}

	public void setCallForwardingAlwaysEnabled(boolean callForwardingAlwaysEnabled) {
		this.callForwardingAlwaysEnabled = callForwardingAlwaysEnabled;
	}

	public void setCallForwardingBusyEnabled(boolean callForwardingBusyEnabled) {
		this.callForwardingBusyEnabled = callForwardingBusyEnabled;
	}

	public void setCallForwardingNotReachableEnabled(boolean callForwardingNotReachableEnabled) {
		this.callForwardingNotReachableEnabled = callForwardingNotReachableEnabled;
	}

	public void setCallForwardingNoAnswerEnabled(boolean callForwardingNoAnswerEnabled) {
		this.callForwardingNoAnswerEnabled = callForwardingNoAnswerEnabled;
	}

	public void setCallingLineIdBlockingEnabled(boolean callingLineIdBlockingEnabled) {
		this.callingLineIdBlockingEnabled = callingLineIdBlockingEnabled;
	}

	public void setDoNotDisturbEnabled(boolean doNotDisturbEnabled) {
		this.doNotDisturbEnabled = doNotDisturbEnabled;
	}

	public void setSimultaneousRingEnabled(boolean simultaneousRingEnabled) {
		this.simultaneousRingEnabled = simultaneousRingEnabled;
	}

	public void setConnectedLineIdPresentationEnabled(boolean connectedLineIdPresentationEnabled) {
		this.connectedLineIdPresentationEnabled = connectedLineIdPresentationEnabled;
	}

	public void setConnectedLineIdRestrictionEnabled(boolean connectedLineIdRestrictionEnabled) {
		this.connectedLineIdRestrictionEnabled = connectedLineIdRestrictionEnabled;
	}

	public void setCallWaitingEnabled(boolean callWaitingEnabled) {
		this.callWaitingEnabled = callWaitingEnabled;
	}

	public void setPersonalAssistantEnabled(boolean personalAssistantEnabled) {
		this.personalAssistantEnabled = personalAssistantEnabled;
	}

	public void setMyTelephoneNumberEnabled(boolean myTelephoneNumberEnabled) {
		this.myTelephoneNumberEnabled = myTelephoneNumberEnabled;
	}

	public void setTestCallsEnabled(boolean testCallsEnabled) {
		this.testCallsEnabled = testCallsEnabled;
	}

	public void setTestCallsAddRemoveVideo(boolean testCallsAddRemoveVideo) {
		this.testCallsAddRemoveVideo = testCallsAddRemoveVideo;
	}

	public void setDirectoryIntegrationEnabled(boolean directoryIntegrationEnabled) {
		this.directoryIntegrationEnabled = directoryIntegrationEnabled;
	}

	public void setDirectorySearchEnabled(boolean directorySearchEnabled) {
		this.directorySearchEnabled = directorySearchEnabled;
	}

	public void setWebCollabEnabled(boolean webCollabEnabled) {
		this.webCollabEnabled = webCollabEnabled;
	}

	public void setWebCollabUssAddress(String webCollabUssAddress) {
		this.webCollabUssAddress = webCollabUssAddress;
	}

	/**
	 * Appends without checks; null or a repeated entry is stored and later returned by
	 * getTestNumbers.
	 */
	public void addTestNumber(TestNumber testNumber) {
		testNumbers.add(testNumber);
	}

	/**
	 * One-way switch: after this call busyDeclineReason stays false for this instance.
	 */
	public void clearBusyDeclineReason() {
		busyDeclineReason = false;
	}

	/** The configured domain without surrounding blanks; the identity domain keeps the text as given. */
	public void refreshSipDomain() {
		// The null check keeps the call harmless before a domain is set; trim drops leading and
		// trailing whitespace, so " a.example " becomes "a.example", and calling it again changes
		// nothing.
		if (sipDomain != null) {
			sipDomain = sipDomain.trim();
		}
	}

	public String getSipDomain() {
		return sipDomain;
	}

	public boolean isGuestClientEnabled() {
		return guestClientEnabled;
	}

	/** XSI is in use when the config names an XSI root. */
	public boolean isXsiEnabled() {
		// Only null or zero length count as missing; a root made only of blanks still reads as
		// enabled, because isEmpty does not trim.
		return !TextUtils.isEmpty(xsiRoot);
	}

	/** The chat service's access type ("xmpp"), from the config's chat type; "" when it names none. */
	public String getAccessType() {
		// Never returns null, so callers can compare the result with equals directly.
		return chatType == null ? "" : chatType;
	}

	public String getDefaultContactFilter() {
		return contactsDefaultSubtab;
	}

	public String getDefaultNameDisplayOrder() {
		return defaultDisplayNameOrder;
	}

	public String getDefaultShortNameOrder() {
		return defaultShortNames;
	}

	public String getDefaultTab() {
		return selectedTab;
	}

	public int getDirectorySearchDelay() {
		return directorySearchDeferPeriod;
	}

	/**
	 * Both directory getters build a fresh list through directoryTypes on each call, so a caller
	 * that changes its list does not affect the other getter or later calls.
	 */
	public List<DirectoryType> getDirectoryTypes() {
		return directoryTypes();
	}

	public List<DirectoryType> getDirectorySearchScope() {
		return directoryTypes();
	}

	public String getEmergencyDialingBehavior() {
		return dialingBehavior;
	}

	/**
	 * Reports the stored timeout, 900 unless the config changed it.
	 */
	public int getEmergencyLocationExpirationTimeout() {
		return locationVerificationTimeout;
	}

	public String getEmergencyLocationRecurrence() {
		return updateLocationAtLoginRecurring;
	}

	public String getEmergencyLocationUrl() {
		return locationUpdateUrl;
	}

	public String getGuestBaseUrl() {
		return guestClientUrl;
	}

	public int getHeartbeatTimeout() {
		return eventChannelHeartbeat;
	}

	public String getMediaServiceName() {
		return conferenceBridgeType;
	}

	public int getMessageRetentionPeriod() {
		return messageRetentionDays;
	}

	public int getMinDirectorySearchLength() {
		return directorySearchMinSize;
	}

	public String getMyRoomId() {
		return myRoomId;
	}

	public void setMyRoomId(String myRoomId) {
		this.myRoomId = myRoomId;
	}

	public String getOldXsiDomain() {
		return xsiRoot;
	}

	public String getXsiDomain() {
		// Same field as getOldXsiDomain; both return the configured root as stored, with no
		// trimming and without the root, actions or events paths added.
		return xsiRoot;
	}

	public ArrayList<GetTabResponseEntry> getOrderedTabs() {
		// Returns a new list, so callers can reorder or remove entries without touching the stored
		// tabs, though the entries themselves are shared; the copy compiles because each ConfigTab
		// is accepted as a GetTabResponseEntry, and null comes back when no tabs were set.
		return tabs != null ? new ArrayList<GetTabResponseEntry>(tabs) : null;
	}

	public String getOwnJid() {
		return xmppUsername;
	}

	public String getScaIncomingDeviceType() {
		return incomingCallsDeviceType;
	}

	public String getScaOutgoingDeviceType() {
		return outgoingCallsDeviceType;
	}

	public String getSecurityStatusText() {
		return xmppSecurityClassification;
	}

	public String getServerType() {
		return conferenceBridgeType;
	}

	public String getSipPassword() {
		return sipPassword;
	}

	public String getSipUsername() {
		return sipUsername;
	}

	public String getSipUser() {
		return sipUsername;
	}

	public String getSortOrder() {
		return defaultSortOrder;
	}

	public ArrayList<TestNumber> getTestNumbers() {
		// Returns the live list, so anything a caller adds or removes changes what this
		// configuration holds.
		return testNumbers;
	}

	public String getUserAgent() {
		// Not stored: the agent string is fetched on every call, from the instance
		// ClientCommonApplication.getInstance returns.
		return ContextHelper.getUserAgent(ClientCommonApplication.getInstance());
	}

	public String getVoiceMailNumber() {
		return voicemailCenterNumber;
	}

	public String getVoicemailNumber() {
		return voicemailCenterNumber;
	}

	public String getVoipOverCellularMode() {
		return cellularDataVoipState;
	}

	public String getWifiSettingsUrl() {
		return externalLinkUrl;
	}

	public String getXsiActionsPath() {
		return xsiActionsPath;
	}

	public String getXsiEventsPath() {
		return xsiEventsPath;
	}

	public boolean hideMyRoomVideo() {
		return false;
	}

	public boolean isAddParticipantsEnabled() {
		return chatEnabled;
	}

	public boolean isAdvancedEmergencyLocation() {
		return updateLocationAtLoginRequired;
	}

	public boolean isAnywhereEnabled() {
		return broadWorksAnywhereEnabled;
	}

	public boolean isAskOptionEnabled() {
		return alwaysAskEnabled;
	}

	public boolean isAudioCallEnabled() {
		return audioEnabled;
	}

	public boolean isAudioCallingEnabled() {
		return audioEnabled;
	}

	public boolean isAudioSupported() {
		return audioEnabled;
	}

	public boolean isBlindTransferEnabled() {
		// With transferCallEnabled true, transferType null gives true, "blind" gives true and
		// "talk-first" gives false; with transferCallEnabled false the answer is false whatever
		// the type.
		return transferCallEnabled && !"talk-first".equals(transferType);
	}

	public boolean isBroadWorksAnywhereEnabled() {
		return broadWorksAnywhereEnabled;
	}

	public boolean isCallBackEnabled() {
		return callBackEnabled;
	}

	public boolean isCallBackOptionEnabled() {
		return callBackEnabled;
	}

	public boolean isCallBackSupported() {
		return callBackEnabled;
	}

	public boolean isCallCenterEnabled() {
		return callCenterAgentEnabled;
	}

	public boolean isCallCenterSupported() {
		return callCenterAgentEnabled;
	}

	public boolean isCallForwardAlwaysEnabled() {
		return callForwardingAlwaysEnabled;
	}

	public boolean isCallForwardBusyEnabled() {
		return callForwardingBusyEnabled;
	}

	public boolean isCallForwardNoAnswerEnabled() {
		return callForwardingNoAnswerEnabled;
	}

	public boolean isCallForwardNotReachableEnabled() {
		return callForwardingNotReachableEnabled;
	}

	public boolean isCallForwardingAlwaysEnabled() {
		return callForwardingAlwaysEnabled;
	}

	public boolean isCallForwardingBusyEnabled() {
		return callForwardingBusyEnabled;
	}

	public boolean isCallForwardingNoAnswerEnabled() {
		return callForwardingNoAnswerEnabled;
	}

	public boolean isCallForwardingNotReachableEnabled() {
		return callForwardingNotReachableEnabled;
	}

	public boolean isCallParkEnabled() {
		return callParkEnabled;
	}

	public boolean isCallPullEnabled() {
		return callPullEnabled;
	}

	public boolean isCallThroughEnabled() {
		return callThroughEnabled;
	}

	public boolean isCallThroughOptionEnabled() {
		return callThroughEnabled;
	}

	public boolean isCallThroughSupported() {
		return callThroughEnabled;
	}

	public boolean isCallWaitingEnabled() {
		return callWaitingEnabled;
	}

	public boolean isCallingEnabled() {
		// True when either media flag is on, so a video-only setup still counts as calling.
		return audioEnabled || videoEnabled;
	}

	public boolean isChatPushNotificationsEnabled() {
		return pushNotificationsForChat;
	}

	public boolean isChatRoomSearchEnabled() {
		return projectRoomsEnabled;
	}

	public boolean isCircuitSwitchEnabled() {
		return circuitSwitchedCallsEnabled;
	}

	public boolean isClickToDialSupported() {
		return callBackEnabled;
	}

	public boolean isCollaborationEnabled() {
		return webCollabEnabled;
	}

	public boolean isConferenceEnabled() {
		// Either source suffices: a non-empty conference URI or the XSI conference flag gives
		// true; both must be absent for false.
		return !TextUtils.isEmpty(conferenceServiceUri) || xsiConferenceEnabled;
	}

	public boolean isConfirmationAlwaysShown() {
		// Exact match on "always"; null gives false without throwing, because the constant is the
		// receiver of equals.
		return "always".equals(showWarningDialog);
	}

	public boolean isConfirmationEnabled() {
		// Non-empty and not "never": null gives false, "never" false, "always" true, "once" true.
		return !TextUtils.isEmpty(showWarningDialog) && !"never".equals(showWarningDialog);
	}

	public boolean isCredentialsPrependedToUrl() {
		return locationUpdateBasicAuth;
	}

	public boolean isDepartmentEnabled() {
		return departmentFieldEnabled;
	}

	public boolean isDialingServiceEnabled() {
		return defaultCallTypeEnabled;
	}

	public boolean isDirectTransferEnabled() {
		return transferCallEnabled && !"talk-first".equals(transferType);
	}

	public boolean isDirectoryEnabled() {
		return directoryIntegrationEnabled;
	}

	public boolean isDirectorySearchEnabled() {
		return directorySearchEnabled;
	}

	public boolean isDndEnabled() {
		return doNotDisturbEnabled;
	}

	public boolean isDoNotDisturbEnabled() {
		return doNotDisturbEnabled;
	}

	public boolean isDualPersonaEnabled() {
		return mobilityPersonaManagementEnabled;
	}

	public boolean isDuplicateNumberCheckEnabled() {
		return preventPhoneNumberDuplication;
	}

	public boolean isEmergencyConnectionCheckEnabled() {
		return checkDeviceEmergencyNumbers;
	}

	public boolean isEmergencyLocationEnabled() {
		return updateEmergencyLocationEnabled;
	}

	public boolean isEmergencyLocationSupported() {
		return updateEmergencyLocationEnabled;
	}

	public boolean isEmergencyLocationUpdateAtWillEnabled() {
		return updateLocationAtWillEnabled;
	}

	public boolean isEnterpriseDirectoryEnabled() {
		return enterpriseSearchEnabled;
	}

	public boolean isFuriganaEnabled() {
		return hiraganaNamesEnabled;
	}

	public boolean isGroupIdEnabled() {
		return groupIdFieldEnabled;
	}

	public boolean isGroupNameSearchEnabled() {
		return groupCommonSearchEnabled;
	}

	public boolean isGuestEnabled() {
		return guestClientEnabled;
	}

	public boolean isHideNumberEnabled() {
		return callingLineIdBlockingEnabled;
	}

	public boolean isIncomingCallsWarningEnabled() {
		return !TextUtils.isEmpty(incomingCallsDeviceType);
	}

	public boolean isLimitedOnTheGoEnabled() {
		// Same test on the same field as isConfirmationEnabled, so the two always agree.
		return !TextUtils.isEmpty(showWarningDialog) && !"never".equals(showWarningDialog);
	}

	public boolean isLimitedOnTheGoForced() {
		// Same test on the same field as isConfirmationAlwaysShown.
		return "always".equals(showWarningDialog);
	}

	public boolean isLoginWithoutCs() {
		return false;
	}

	public boolean isMobileCallAllowed() {
		return mobileCallEnabled;
	}

	public boolean isMobileCallForced() {
		// Example: mobile true, SIP false, call-back false, call-through true gives false, because
		// call-through remains as another way to call.
		return mobileCallEnabled && !sipCallEnabled && !callBackEnabled && !callThroughEnabled;
	}

	public boolean isMobileCallsAllowed() {
		return mobileCallEnabled;
	}

	public boolean isMobileEnabled() {
		return mobileCallEnabled;
	}

	public boolean isMobileOptionEnabled() {
		return mobileCallEnabled;
	}

	public boolean isMobileServiceEnabled() {
		return broadWorksMobilityEnabled;
	}

	public boolean isMobilityAnswerConfirmationEnabled() {
		return mobilityAnswerConfirmationEnabled;
	}

	public boolean isMobilityCallControlEnabled() {
		return mobilityCallControlEnabled;
	}

	public boolean isMobilityClickToDialEnabled() {
		return mobilityClickToDialCallsEnabled;
	}

	public boolean isMobilityDiversionInhibitorEnabled() {
		return mobilityDiversionInhibitorEnabled;
	}

	public boolean isMobilityEnabled() {
		return broadWorksMobilityEnabled;
	}

	public boolean isMobilityGroupPagingEnabled() {
		return mobilityGroupPagingCallsEnabled;
	}

	public boolean isMobilityPhonesToRingEnabled() {
		return mobilityPhonesToRingEnabled;
	}

	public boolean isMyRoomAutoProvisioned() {
		return conferenceBridgeAutodetect;
	}

	public boolean isMyRoomCallEnabled() {
		return myRoomEnabled;
	}

	public boolean isMyRoomEnabled() {
		return myRoomEnabled;
	}

	public boolean isNameDisplayOrderUserSelectable() {
		return displayNameOrderVisible;
	}

	public boolean isOfflinePresenceHidden() {
		return serverPresenceAggregation;
	}

	public boolean isOwnNumberSaveEnabled() {
		return myTelephoneNumberEnabled;
	}

	public boolean isOwnRoomDataEnabled() {
		return myRoomEnabled;
	}

	public boolean isPersonalAssistantEnabled() {
		return personalAssistantEnabled;
	}

	public boolean isPostLoginPromptEnabled() {
		return updateLocationAtLoginEnabled;
	}

	public boolean isPremiumFunctionsEnabled() {
		return extendedCallControlEnabled;
	}

	public boolean isPresenceRulesEnabled() {
		return presenceRulesEnabled;
	}

	public boolean isPushNotificationEnabled() {
		return pushNotificationsForCalls;
	}

	public boolean isPushNotificationsEnabled() {
		return pushNotificationsForCalls;
	}

	public boolean isRecordingEnabled() {
		return chatRecordingEnabled;
	}

	public boolean isRemoteOfficeEnabled() {
		return remoteOfficeEnabled;
	}

	public boolean isRoomsEnabled() {
		return roomsEnabled;
	}

	public boolean isScaEnabled() {
		// Example: incoming "" and outgoing "x" gives true; both null or empty gives false.
		return !TextUtils.isEmpty(incomingCallsDeviceType) || !TextUtils.isEmpty(outgoingCallsDeviceType);
	}

	public boolean isSecurityClassificationSupported() {
		return securityClassificationEnabled;
	}

	public boolean isSecurityEnabled() {
		return xmppSecurityClassificationEnabled;
	}

	public boolean isSequentialRingEnabled() {
		return simultaneousRingEnabled;
	}

	public boolean isShortNameOrderUserSelectable() {
		return shortNamesVisible;
	}

	public boolean isSimultaneousRingEnabled() {
		return simultaneousRingEnabled;
	}

	public boolean isSipLoginEnabled() {
		// Checks only that a user name is present; the password is not consulted.
		return !TextUtils.isEmpty(sipUsername);
	}

	public boolean isSortOrderUserDefined() {
		return sortOrderVisible;
	}

	public boolean isTalkFirstTransferEnabled() {
		// Mirror of isBlindTransferEnabled: "blind" disables this one while "talk-first" leaves it
		// on, so with a null type both answer true.
		return transferCallEnabled && !"blind".equals(transferType);
	}

	public boolean isTestCallEnabled() {
		return testCallsEnabled;
	}

	public boolean isTestCallVideoEnabled() {
		return testCallsAddRemoveVideo;
	}

	public boolean isTestCallsAddRemoveVideoEnabled() {
		return testCallsAddRemoveVideo;
	}

	public boolean isThisPhoneNumberEnabled() {
		return myTelephoneNumberEnabled;
	}

	public boolean isTitleEnabled() {
		return titleFieldEnabled;
	}

	public boolean isTransferEnabled() {
		return transferCallEnabled;
	}

	public boolean isTransferToMobileEnabled() {
		return transferToCircuitSwitchEnabled;
	}

	public boolean isVideoCallEnabled() {
		return videoEnabled;
	}

	public boolean isVideoSupported() {
		return videoEnabled;
	}

	public boolean isVoiceFunctionsEnabled() {
		return callControlWindowEnabled;
	}

	public boolean isVoiceMailEnabled() {
		return mwiEnabled;
	}

	public boolean isVoicemailSettingsEnabled() {
		return mwiEnabled;
	}

	public boolean isVoipEnabled() {
		return sipCallEnabled;
	}

	public boolean isVoipModeSettingEnabled() {
		return voipModeEnabled;
	}

	public boolean isVoipModeToggleEnabled() {
		return voipModeEnabled;
	}

	public boolean isVoipOptionEnabled() {
		return sipCallEnabled;
	}

	public boolean isVoipSwitchEnabled() {
		return voipModeEnabled;
	}

	public boolean isWelcomeDialogEnabled() {
		return showWelcomeDialog;
	}

	public boolean isWifiSettingsEnabled() {
		return !TextUtils.isEmpty(externalLinkUrl);
	}

	public boolean isXmppChatSupported() {
		return chatEnabled;
	}

	public boolean isXmppLoginEnabled() {
		// XMPP login and XMPP support both depend only on a non-empty XMPP user name; domain and
		// password are not checked.
		return !TextUtils.isEmpty(xmppUsername);
	}

	public boolean isXmppSupported() {
		return !TextUtils.isEmpty(xmppUsername);
	}

	public boolean isXsiCacheEnabled() {
		return xsiContactsEnabled;
	}

	public boolean isXsiEventsEnabled() {
		return extendedCallControlEnabled;
	}

	public boolean shouldUseVoipForEmergency() {
		// Case-sensitive exact match, so "VoIP" satisfies neither this check nor the fallback one.
		return "voip".equals(dialingBehavior);
	}

	public boolean shouldUseVoipForEmergencyFallback() {
		return "voip-fallback".equals(dialingBehavior);
	}

	@Override
	public String getUsername() {
		// The AppConfig credentials come from the XMPP fields, not the SIP ones; this returns the
		// same value as getOwnJid.
		return xmppUsername;
	}

	@Override
	public String getPassword() {
		return xmppPassword;
	}

	@Override
	public String getHost() {
		return xmppDomain;
	}

	@Override
	public int getPort() {
		// Fixed at 5222, the standard XMPP client port; no parsed field affects it.
		return 5222;
	}

	@Override
	public String getResource() {
		return xmppResource;
	}

	@Override
	public boolean isSaslEnabled() {
		return saslEnabled;
	}

	@Override
	public boolean isSslEnabled() {
		return xmppSslEnabled;
	}

	@Override
	public boolean isSrvEnabled() {
		return xmppSrvEnabled;
	}

	@Override
	public String getMucDomain() {
		return null;
	}

	@Override
	public String getPubsubDomain() {
		return null;
	}

	@Override
	public String getAuthMechanism() {
		return null;
	}

	@Override
	public String getClientId() {
		return null;
	}

	@Override
	public String getClientSecret() {
		return null;
	}

	@Override
	public String getAuthType() {
		return conferenceBridgeType;
	}

	@Override
	public String getProxy() {
		return null;
	}

	@Override
	public String getNickname() {
		return null;
	}

	@Override
	public boolean isPushEnabled() {
		// Backed by the chat push flag, whereas isPushNotificationEnabled and
		// isPushNotificationsEnabled return the calls flag.
		return pushNotificationsForChat;
	}

	public String getUserJid() {
		return xmppUsername;
	}

	public String getUserName() {
		return xmppUsername;
	}

	public String getXmppUserId() {
		return xmppUsername;
	}

	public String getImLogin() {
		return xmppUsername;
	}

	public String getXmppDomain() {
		return xmppDomain;
	}

	public String getImDomain() {
		return xmppDomain;
	}

	public String getGuestClientDomain() {
		return guestClientDomain;
	}

	public int getMessageRetention() {
		return messageRetentionDays;
	}

	public String getMyRoomDefaultBridge() {
		return defaultConferenceBridge;
	}

	public String getMyRoomName() {
		return conferenceBridgeTitle;
	}

	public String getMyRoomType() {
		return conferenceBridgeType;
	}

	public String getSipUserId() {
		return sipUsername;
	}

	public boolean isGuestLinkEnabled() {
		return guestClientEnabled;
	}

	public boolean isMyRoomAudioOnly() {
		// equalsIgnoreCase on the constant makes a null media value give false rather than throw.
		return "audio".equalsIgnoreCase(conferenceBridgeMedia);
	}

	public boolean isTypingNotificationEnabled() {
		return chatComposingEnabled;
	}

	public boolean isTypingNotificationsEnabled() {
		return chatComposingEnabled;
	}

	public boolean isXsiMyRoomEnabled() {
		// Needs both the My Room flag and a non-empty XSI root; myRoomEnabled true with xsiRoot
		// null gives false.
		return myRoomEnabled && isXsiEnabled();
	}

	public boolean isXsiRefreshEnabled() {
		return xsiContactsEnabled;
	}

	public boolean isContactEnrichmentEnabled() {
		return xsiContactsEnabled;
	}

	public boolean isHuntGroupNameEnabled() {
		return callCenterAgentEnabled;
	}

	public boolean isLimitedOnTheGoRequired(boolean warningShown) {
		// Needs the warning enabled, then either forced or not yet shown. With showWarningDialog
		// "always" the result is true even when warningShown is true; with "once" it is true only
		// while warningShown is false; with "never" or null it is false.
		return isLimitedOnTheGoEnabled() && (isLimitedOnTheGoForced() || !warningShown);
	}

	public boolean isEmergencyNumber(String number) {
		// Uses the list's contains, that is exact equals, so a number with a trailing space or
		// extra formatting does not match; a null number or a null list gives false.
		return emergencyNumbers != null && number != null && emergencyNumbers.contains(number);
	}

	/** The XSI directories that searches go to; the enterprise directory is the one the XSI layer searches. */
	private List<DirectoryType> directoryTypes() {
		// A new list on every call; with enterpriseSearchEnabled false it is empty, not null, and
		// the other search flags such as personalSearchEnabled are not consulted here.
		List<DirectoryType> types = new ArrayList<DirectoryType>();
		if (enterpriseSearchEnabled) {
			types.add(DirectoryType.ENTERPRISE);
		}
		return types;
	}
}
