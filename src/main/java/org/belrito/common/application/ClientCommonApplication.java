/*
 * Starts the call layer when the process creates the application, then serves as the shared holder
 * that other code reaches through getInstance(). Most managers are built lazily under this
 * object's lock on first request and kept for the process. getCallController re-runs
 * ensureInitialized, so CallController exists before anything reaches it. Static flags record
 * sign-in and how many screens are in front, and these combine into isActive and the service
 * checks. setConfigData pushes the downloaded configuration and licence flags into the call layer.
 * As ICallCallbacks it answers the call layer mostly from PreferenceStore, AppConfig and its own
 * managers, and turns forced logouts into a LauncherActivity intent.
 */
package org.belrito.common.application;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.widget.ImageView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.avatar.AvatarManager;
import com.belrito.android.common.avatar.CachedAvatarLoader;
import com.belrito.android.common.avatar.ContactPhotoLoader;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.config.AppConfig;
import com.belrito.android.common.config.BasePreferences;
import com.belrito.android.common.config.PreferenceStore;
import com.belrito.android.common.config.SessionPreferences;
import com.belrito.android.common.contacts.CallerNameLookup;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.device.DeviceCapabilities;
import com.belrito.android.common.invite.CallChatMapper;
import com.belrito.android.common.invite.InvitationQueue;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.invite.UrlCallRequest;
import com.belrito.android.common.login2.AccountHelper;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.notification.ApplicationNotificationManager.ChatNotifiable;
import com.belrito.android.groupchat.PresenceManager;
import com.belrito.android.groupchat.XmppContactManager;
import com.belrito.android.groupchat.XmppManager;
import com.belrito.android.logging.Logger;
import com.belrito.android.util.ContextHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.XsiConfig;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.uss.UnifiedScreenSharing;

import nz.co.spark.cloudphone.android.R;

/**
 * The application: starts the call layer and holds the managers (configuration, XSI, XMPP,
 * contacts, presence, avatars, notifications) that the rest of the code asks it for, and the
 * signed-in, foreground and configuration state of the session.
 */
public class ClientCommonApplication extends Application implements ICallCallbacks {

	private static final String TAG = Logger.getTag(ClientCommonApplication.class);

	/**
	 * Set in onCreate, so getInstance() returns null to any caller that runs before
	 * Application.onCreate.
	 */
	private static ClientCommonApplication instance;
	/**
	 * Static and volatile, so every thread sees the latest value without locking; setLoggedIn also
	 * writes it to PreferenceStore.
	 */
	private static volatile boolean loggedIn;
	/** Screens in front now: each resume counts one, its stop (the main screen's pause) takes it back. */
	private static volatile int shownScreens;

	/**
	 * Only setConfigData with a non-null configuration sets this to true; nothing in this class
	 * sets it back to false.
	 */
	private boolean initialized;
	/**
	 * Read back by isRestrictedMode.
	 */
	private boolean fallbackLogin;
	/**
	 * Kept so that storeRestoreInfo can save it together with the call settings.
	 */
	private String configData;
	private UserProfileData userProfileData;
	private UrlCallRequest pendingUrlCallRequest;

	private AccountHelper accountHelper;
	private ConnectionManager connectionManager;
	private XsiClient xsiClient;
	private XmppManager xmppManager;
	private XmppContactManager xmppContactManager;
	private PresenceManager presenceManager;
	private AvatarManager avatarManager;
	private CachedAvatarLoader cachedAvatarLoader;
	private ContactPhotoLoader contactPhotoLoader;
	private CallChatMapper callChatMapper;
	private MyRoomDataManager myRoomDataManager;
	private ApplicationNotificationManager notificationManager;
	private UnifiedScreenSharing ussClient;
	/**
	 * Unlike the managers below, these two are built together with the application rather than on
	 * first use.
	 */
	private final ChatVisibilityTracker chatVisibilityTracker = new ChatVisibilityTracker();
	private final InvitationQueue invitationQueue = new InvitationQueue();

	public static ClientCommonApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so code reached during the rest of onCreate can already use
		// getInstance().
		instance = this;
		// Preferences are set up before the account helper and the call controller, and before
		// getXsiClient reads the stored server and credentials.
		BasePreferences.init(this);
		accountHelper = new AccountHelper(this);
		ensureInitialized();
		Logger.debug(TAG, "onCreate()#finished");
	}

	/**
	 * Creates and configures the call controller, with this application as its callbacks, once; the
	 * managers it builds then (the SIP connection ConnectionManager holds) live for the whole run.
	 */
	public synchronized void ensureInitialized() {
		// Whether the controller exists is the only "done" flag. The method is synchronized, so
		// two threads cannot both run init.
		if (CallController.getInstance() == null) {
			CallController.init(this, this).configure(null, false, false, false, false, false, false, new CallerNameLookup(),
					null, LauncherActivity.class);
			// Builds the XSI client through refreshXsiClient, which calls getCallController and so
			// ensureInitialized again. The lock is reentrant, and the controller now exists, so
			// this nested call returns at once.
			getXsiClient();
		}
	}

	// ---- state

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean value) {
		// Updates the in-memory flag and its persisted copy together; signing out also clears
		// ChatManager's chats.
		loggedIn = value;
		PreferenceStore.setLoggedIn(value);
		if (!value) {
			ChatManager.getInstance().clear();
		}
	}

	public void notifyLoggedIn() {
		Logger.info(TAG, "signed in as " + PreferenceStore.getLastLoggedInUser());
	}

	/** True once the call layer holds a configuration of this session. */
	public boolean isInitialized() {
		return initialized;
	}

	public void setFallbackLogin(boolean fallbackLogin) {
		this.fallbackLogin = fallbackLogin;
	}

	/**
	 * Keeps the downloaded device configuration and hands it to the call layer with the licences.
	 * null forgets the cached configuration.
	 */
	public synchronized void setConfigData(String configuration) {
		// Assigned before the null check, so null clears the cached copy without touching the call
		// layer.
		configData = configuration;
		if (configuration == null) {
			return;
		}
		LicenseManager licenses = LicenseManager.getInstance();
		boolean video = licenses.isVideoLicensed();
		boolean audio = licenses.isAudioLicensed();
		boolean uvs = licenses.isUvsEnabled();
		// Each UVS flag also needs its base licence. For example, with video licensed, audio
		// licensed and UVS off, the call is updateConfiguration(cfg, true, false, true, false).
		getCallController().updateConfiguration(configuration, video, video && uvs, audio, audio && uvs);
		initialized = true;
	}

	public static boolean isInForeground() {
		return shownScreens > 0;
	}

	public void setInBackground(boolean background) {
		// Moves the shared screen count by one in either direction, clamped at zero; for example,
		// 2 goes to 1 when going to the background. The controller is told only when going to the
		// background, and only if it already exists, so this call never creates it.
		shownScreens = Math.max(0, shownScreens + (background ? -1 : 1));
		if (background && CallController.getInstance() != null) {
			CallController.getInstance().notifyApplicationOnBackground();
		}
	}

	/** A screen of the app came to the front. */
	public void onActivityResumed() {
		// Has no upper bound; each increment is undone by onActivityStopped or by
		// setInBackground(true).
		shownScreens++;
	}

	/** A screen of the app left the front; the next one has often resumed already. */
	public void onActivityStopped() {
		// Clamped, so a stop with no matching resume leaves the count at zero rather than
		// negative.
		shownScreens = Math.max(0, shownScreens - 1);
	}

	public boolean isActive() {
		return isInForeground() && loggedIn;
	}

	public void setUserProfileData(UserProfileData data) {
		userProfileData = data;
	}

	public UserProfileData getUserProfileData() {
		return userProfileData;
	}

	public void setPendingUrlCallRequest(UrlCallRequest request) {
		pendingUrlCallRequest = request;
	}

	public UrlCallRequest getPendingUrlCallRequest() {
		return pendingUrlCallRequest;
	}

	public void addChatNotifiable(ChatNotifiable notifiable) {
		// Registers with both the application's chat notifier and the call controller's
		// notification manager; removeChatNotifiable undoes both.
		getChatNotifier().addListener(notifiable);
		getCallController().getAppNotificationManager().addListener(notifiable);
	}

	public void removeChatNotifiable(ChatNotifiable notifiable) {
		getChatNotifier().removeListener(notifiable);
		getCallController().getAppNotificationManager().removeListener(notifiable);
	}

	// ---- features and device

	public static boolean isDeviceSupported() {
		return DeviceCapabilities.isSupportedDevice();
	}

	public static boolean isPlatformSupported() {
		return DeviceCapabilities.isSupportedOsVersion();
	}

	public static boolean isImEnabled() {
		return LicenseManager.isXmppChatEnabled();
	}

	public static boolean isChatEnabled() {
		return isImEnabled();
	}

	public static boolean isXmppAvailable() {
		return LicenseManager.isXmppAvailable();
	}

	public static boolean canAddContacts() {
		return isImEnabled();
	}

	public boolean isPresenceEnabled() {
		return isXmppAvailable();
	}

	public boolean isGroupManagementEnabled() {
		return isImEnabled();
	}

	public boolean isTablet() {
		return getCallController().isTablet();
	}

	public boolean isTabletLayout() {
		return isTablet();
	}

	public boolean isDualPaneMode() {
		return isTablet() && isLandscapeMode();
	}

	public boolean isLandscapeMode() {
		// Reads the current resources on every call, so the result follows rotations.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isCompactUi() {
		return !isTablet();
	}

	public boolean hasActionBar() {
		return !isTablet();
	}

	public boolean isDesktopClient() {
		return false;
	}

	public boolean isHosted() {
		return true;
	}

	public boolean isUcOneEnabled() {
		return isImEnabled();
	}

	public boolean isRestrictedMode() {
		return fallbackLogin;
	}

	public boolean isDefaultAvailable() {
		return true;
	}

	public boolean isAvailablePresenceDefault() {
		return isDefaultAvailable();
	}

	public boolean hideMyRoomParticipants() {
		return false;
	}

	public boolean shouldShowChatErrorCodes() {
		return getCallController().isDebuggable();
	}

	public boolean shouldShowProgress() {
		return isInForeground();
	}

	/** Chat sounds are off while the ringer is silent or on vibrate. */
	public boolean isMuted() {
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// If no AudioManager is available, the result is false (not muted).
		return audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	public boolean isVoipEnabled() {
		return getUcConfiguration().isVoipEnabled();
	}

	public boolean isVoipAvailable() {
		// Requires VoIP in the UC configuration and at least one call licence.
		return isVoipEnabled() && LicenseManager.hasAnyCallCapability();
	}

	public boolean isVoipModeSupported() {
		return isVoipEnabled();
	}

	public boolean isVoipOverCellularSupported() {
		return isVoipEnabled();
	}

	// ---- connection state

	public boolean isSipRegistered() {
		return getCallController().isSipConnected();
	}

	public boolean isXmppConnected() {
		// isXmppAvailable is checked first, so when XMPP is unavailable no XmppManager gets
		// created.
		return isXmppAvailable() && getXmppManager().isConnected();
	}

	public boolean isXmppConnecting() {
		// No separate "connecting" state exists: signed in, XMPP available and not yet connected
		// counts as connecting.
		return loggedIn && isXmppAvailable() && !getXmppManager().isConnected();
	}

	public boolean isChatConnected() {
		return isXmppConnected();
	}

	public boolean isImConnected() {
		return isXmppConnected();
	}

	public boolean isAuthenticated() {
		// A connected XMPP link only counts once the manager also reports an active session.
		return isXmppConnected() && getXmppManager().isSessionActive();
	}

	public boolean isConnected() {
		return loggedIn && getConnectionManager().hasNetwork();
	}

	/** Signed in, SIP registered when calls go over VoIP, and chat connected when chat is on. */
	public boolean areAllServicesAvailable() {
		// Each service counts only if it is switched on. For example, signed in with VoIP off and
		// IM on plus XMPP connected gives true even when SIP is not registered.
		return loggedIn && (!isVoipEnabled() || isSipRegistered()) && (!isImEnabled() || isXmppConnected());
	}

	public int getMissedCallCount() {
		return getCallController().getNewMissedCallsCount();
	}

	public int getUnreadVoicemailCount() {
		return getCallController().getVMCount();
	}

	// ---- managers

	public UcConfiguration getUcConfiguration() {
		return getCallController().getUCConfiguration();
	}

	public CallController getCallController() {
		// Every controller access goes through here, so the controller is created even if
		// onCreate's own setup has not run yet.
		ensureInitialized();
		return CallController.getInstance();
	}

	public PreferenceStore getSharedPrefsManager() {
		return getCallController().getPreferenceManager();
	}

	public AccountHelper getAccountHelper() {
		return accountHelper;
	}

	public synchronized ConnectionManager getConnectionManager() {
		// The same lazy pattern as the getters below: synchronized, so concurrent first calls
		// share one instance.
		if (connectionManager == null) {
			connectionManager = new ConnectionManager();
		}
		return connectionManager;
	}

	public synchronized XsiClient getXsiClient() {
		if (xsiClient == null) {
			refreshXsiClient();
		}
		return xsiClient;
	}

	/** Builds the XSI client for the stored server and credentials and hands it to the call layer. */
	public synchronized void refreshXsiClient() {
		// Built from whatever PreferenceStore holds at call time. Later changes to the server,
		// user, password or token type take effect only when this method runs again.
		XsiConfig config = new XsiConfig(PreferenceStore.getConfigUri(), PreferenceStore.getLastLoggedInUser(),
				PreferenceStore.getPassword(), PreferenceStore.getXsiActionsPath(),
				PreferenceStore.getLastTokenType(), AppConfig.allowAllHttpsCertificates);
		xsiClient = new XsiClient(this, config, null, ContextHelper.getUserAgent(this));
		// Hands the new client to the call layer so that its XSI managers are rebuilt around it.
		getCallController().recreateXsiManagers(xsiClient);
	}

	public synchronized XmppManager getXmppManager() {
		if (xmppManager == null) {
			xmppManager = new XmppManager();
		}
		return xmppManager;
	}

	public synchronized XmppContactManager getXmppContactManager() {
		if (xmppContactManager == null) {
			xmppContactManager = new XmppContactManager();
		}
		return xmppContactManager;
	}

	public synchronized PresenceManager getPresenceManager() {
		if (presenceManager == null) {
			presenceManager = new PresenceManager();
		}
		return presenceManager;
	}

	public synchronized AvatarManager getAvatarManager() {
		if (avatarManager == null) {
			avatarManager = new AvatarManager();
		}
		return avatarManager;
	}

	public synchronized CachedAvatarLoader getCachedAvatarLoader() {
		if (cachedAvatarLoader == null) {
			cachedAvatarLoader = new CachedAvatarLoader();
		}
		return cachedAvatarLoader;
	}

	public synchronized ContactPhotoLoader getContactPhotoLoader() {
		if (contactPhotoLoader == null) {
			contactPhotoLoader = new ContactPhotoLoader(this);
		}
		return contactPhotoLoader;
	}

	public synchronized CallChatMapper getCallChatResolver() {
		if (callChatMapper == null) {
			callChatMapper = new CallChatMapper();
		}
		return callChatMapper;
	}

	public synchronized MyRoomDataManager getMyRoomManager() {
		if (myRoomDataManager == null) {
			myRoomDataManager = new MyRoomDataManager();
		}
		return myRoomDataManager;
	}

	public synchronized ApplicationNotificationManager getChatNotifier() {
		if (notificationManager == null) {
			notificationManager = new ApplicationNotificationManager();
		}
		return notificationManager;
	}

	/**
	 * Presence subscription requests and room invitations waiting for an answer.
	 */
	public InvitationQueue getInvitationQueue() {
		// The queue lives as long as the application; signing out does not replace it here.
		return invitationQueue;
	}

	public ChatVisibilityTracker getChatVisibilityTracker() {
		return chatVisibilityTracker;
	}

	public synchronized UnifiedScreenSharing getUssClient() {
		if (ussClient == null) {
			ussClient = new UnifiedScreenSharing();
		}
		return ussClient;
	}

	// ---- ICallCallbacks: what the call layer asks of the application

	@Override
	public boolean toShowNumberOnLogin() {
		return AppConfig.showPhoneNumberOnLogin;
	}

	@Override
	public ConferenceData getMyRoomInfoData() {
		return com.belrito.android.common.chat.ChatManager.getInstance().getMyRoomData();
	}

	@Override
	public void onCurrentCallDurationChanged(Call m, String duration) {
	}

	@Override
	public String getRoomCallName(Call m) {
		return null;
	}

	@Override
	public void requestNumber(int callerType) {
		// MainActivity reads the request from the call controller's chooser mode.
		Intent intent = new Intent(this, com.belrito.android.common.activity.MainActivity.class);
		intent.setAction("ACTION_REQUESTN_NUMBER");
		// NEW_TASK is needed to start an activity from the application context. SINGLE_TOP lets a
		// MainActivity already on top receive the intent instead of a new copy being made.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public int getMessageCount() {
		return getUnreadVoicemailCount();
	}

	/** SIP signed the user out: log out with reason 20. */
	@Override
	public void onForceLogout() {
		startLogout(20);
	}

	/** A push deregistered the device: log out with reason 30. */
	@Override
	public void onPNForceLogout() {
		startLogout(30);
	}

	private void startLogout(int reason) {
		Intent intent = new Intent(this, LauncherActivity.class);
		// The action and extra keys are plain strings, so they must match exactly what the
		// launcher and login code check for.
		intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
		intent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", reason);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK for the same reason as in requestNumber: the start comes from the application,
		// not from an activity.
		startActivity(intent);
	}

	@Override
	public ConferenceData getConferenceData(String cleanURL, String locusId, String pin) {
		// Passes null as the fourth argument to MyRoomDataManager.getConferenceData.
		return getMyRoomManager().getConferenceData(cleanURL, locusId, pin, null);
	}

	@Override
	public String getCallPushToken() {
		return SessionPreferences.getPushToken();
	}

	@Override
	public void displayProfileImage(String userName, String name, ImageView avatar) {
		// Both image callbacks resolve to the same cached avatar load.
		getCachedAvatarLoader().loadAvatar(userName, avatar, name);
	}

	@Override
	public void displayImage(String userName, String name, ImageView avatar) {
		getCachedAvatarLoader().loadAvatar(userName, avatar, name);
	}

	@Override
	public String getShortNameOrder() {
		return PreferenceStore.getShortName();
	}

	@Override
	public String getNameDisplayOrder() {
		return PreferenceStore.getDisplayNameOrder();
	}

	@Override
	public void refreshChatInfoForCall(Call m) {
	}

	@Override
	public Bitmap getCallNotificationDisplayImage(Call m) {
		return null;
	}

	@Override
	public void notifyInCall() {
	}

	@Override
	public void notifyNoCall() {
	}

	@Override
	public String getBusinessPhoneNumber() {
		return CallSettings.getInstance().getOwnPhoneNumber();
	}

	@Override
	public void onNewCallPushNotification() {
	}

	@Override
	public String getApplicationName() {
		return getString(R.string.app_name);
	}

	@Override
	public boolean areLogsDisabled() {
		return AppConfig.disableLogging;
	}

	@Override
	public boolean isFipsEnabled() {
		return false;
	}

	@Override
	public boolean areAllHTTPCertificatesAllowed() {
		return AppConfig.allowAllHttpsCertificates;
	}

	@Override
	public boolean hasFunctionChat() {
		return isImEnabled();
	}

	@Override
	public void storeCallSettings(CallSettingsData callSettingsData) {
		PreferenceStore.storeCallSettings(callSettingsData);
	}

	@Override
	public void storeRestoreInfo(String username, CallSettingsData callSettings) {
		// Saves the configuration setConfigData last kept, rather than anything derived from the
		// username argument, alongside the call settings.
		PreferenceStore.storeRestoreInfo(configData, callSettings);
	}

	@Override
	public void clearRestoreInfo() {
		PreferenceStore.clearRestoreInfo();
	}

	/** Token types 1 (long-lived), 2 (OAuth2) and 3 (SAML) sign in to XSI with a token. */
	@Override
	public boolean isUsingTokenForXsiAuthentication() {
		// Any token type above zero counts, so a type added above 3 would also switch XSI to token
		// sign-in.
		return PreferenceStore.getLastTokenType() > 0;
	}

	@Override
	public String getFormFactor() {
		return AppConfig.formFactor;
	}

	@Override
	public boolean isOldLoginProcedure() {
		return false;
	}

	@Override
	public String getOwnLinePort() {
		return PreferenceStore.getOwnLinePort();
	}

	@Override
	public String getScaIncomingLinePort() {
		return PreferenceStore.getScaIncomingLinePort();
	}

	@Override
	public String getScaOutgoingLinePort() {
		return PreferenceStore.getScaOutgoingLinePort();
	}
}
